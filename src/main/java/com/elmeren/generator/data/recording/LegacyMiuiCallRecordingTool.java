/*
 * Prompts the system sound recorder (package version 5.x) to index its recording directory. It
 * applies only when the shared device check in XiaomiCallRecordingTool passes and the SDK level is
 * at most Android 13. requestSystemIndex acquires and immediately closes an unstable client for
 * the recorder's cloud-services provider, which makes the system start the provider's process. If
 * no client is returned or acquisition throws, it posts a launch of the recorder's start activity
 * to the main thread. When the context is an Activity, that Activity is brought back to the front
 * 500 ms later.
 */
package com.elmeren.generator.data.recording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * MIUI 系统录音 5.x 的兼容模块。
 *
 * <p>通过系统录音的云服务 Provider 唤醒录音目录扫描，Provider 不可用时拉起录音页。</p>
 */
final class LegacyMiuiCallRecordingTool {
    private static final String RECORDER_PACKAGE = "com.android.soundrecorder";
    private static final String RECORDER_ACTIVITY = RECORDER_PACKAGE + ".StartActivity";
    private static final Uri RECORDER_CLOUD_PROVIDER = Uri.parse(
            "content://com.android.soundrecorder.cloudservices"
    );

    private static final String TAG = "LegacyMiuiRecording";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private LegacyMiuiCallRecordingTool() {
    }

    static boolean isSupported(Context context) {
        // Any other device, an SDK level above Android 13, a missing package or a null version
        // name all make this return false.
        if (!XiaomiCallRecordingTool.isXiaomiDevice() || Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(RECORDER_PACKAGE, 0);
            String versionName = packageInfo.versionName;
            return versionName != null && versionName.startsWith("5.");
        } catch (Exception ignored) {
            return false;
        }
    }

    static void requestSystemIndex(Context context) {
        if (!isSupported(context)) {
            return;
        }
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver()
                    .acquireUnstableContentProviderClient(RECORDER_CLOUD_PROVIDER);
            // Getting a client at all is taken as success; the client is only held long enough to
            // start the provider, then closed in finally.
            if (client != null) {
                Log.d(TAG, "Started legacy MIUI recorder index through cloud provider");
                return;
            }
        } catch (Exception exception) {
            Log.w(TAG, "Could not start legacy MIUI recorder provider", exception);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        // Reached when the provider gave no client or threw. The launch is posted to the main
        // looper because it starts activities and schedules delayed work.
        MAIN_HANDLER.post(() -> wakeRecorderActivity(context));
    }

    private static void wakeRecorderActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(RECORDER_PACKAGE, RECORDER_ACTIVITY));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // A non-Activity context has no task to join, so NEW_TASK is added for it.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // After 500 ms, the host Activity is reordered back to the front without
                // animation, so the recorder screen is shown only briefly. A plain Context gets no
                // such return.
                MAIN_HANDLER.postDelayed(() -> {
                    Intent bringToFront = new Intent(activity, activity.getClass());
                    bringToFront.addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    activity.startActivity(bringToFront);
                    activity.overridePendingTransition(0, 0);
                }, 500);
            }
            Log.d(TAG, "Started legacy MIUI recorder activity for directory sync");
        } catch (Exception exception) {
            Log.w(TAG, "Could not start legacy MIUI recorder activity", exception);
        }
    }
}
