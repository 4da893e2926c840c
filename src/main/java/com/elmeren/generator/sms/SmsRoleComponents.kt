package com.elmeren.generator.sms

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/*
 * Android grants the default-SMS role only to an app that declares these four components; the app
 * holds the role just long enough to write generated records and is no SMS client, so each one
 * does nothing.
 */

/** Receives SMS_DELIVER while the app is the default SMS app. */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}

/** Receives WAP_PUSH_DELIVER (MMS) while the app is the default SMS app. */
class MmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}

/** Answers RESPOND_VIA_MESSAGE (quick replies to an incoming call) by stopping at once. */
class RespondViaMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

/** Opens for SENDTO sms/smsto/mms/mmsto and closes at once: there is nothing to compose here. */
class ComposeSmsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
