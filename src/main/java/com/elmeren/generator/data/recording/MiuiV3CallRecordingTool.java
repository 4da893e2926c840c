/*
 * Handles the same directory-index request for the system sound recorder at package version 3.x.
 * It uses the same device and SDK gate: the shared check in XiaomiCallRecordingTool and an SDK
 * level of at most Android 13. requestSystemIndex first acquires and closes an unstable client for
 * the recorder's cloud-services provider, which starts its process. If that yields nothing or
 * throws, it posts a launch of the recorder's start activity to the main thread. A host Activity
 * is brought back 500 ms later. compatibleExtension separately limits file extensions to the
 * formats this recorder version is given.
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
 * 独立处理 MIUI 系统录音 3.x 的兼容链路。
 *
 * <p>先尝试录音 Provider，不可用时拉起录音目录页，稍后将宿主切回前台。</p>
 */
final class MiuiV3CallRecordingTool {
    private static final String RECORDER_PACKAGE = "com.android.soundrecorder";
    private static final String RECORDER_ACTIVITY = RECORDER_PACKAGE + ".StartActivity";
    private static final Uri RECORDER_CLOUD_PROVIDER = Uri.parse(
            "content://com.android.soundrecorder.cloudservices"
    );

    private static final String TAG = "MiuiV3Recording";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private MiuiV3CallRecordingTool() {
    }

    static boolean isSupported(Context context) {
        if (!XiaomiCallRecordingTool.isXiaomiDevice() || Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(RECORDER_PACKAGE, 0);
            String versionName = packageInfo.versionName;
            // Only a version name beginning with 3. counts; a lookup failure or a null version
            // name returns false.
            return versionName != null && versionName.startsWith("3.");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The result is always lowercase. .mp3, .amr, .aac, .wav and .3gpp pass through in any case,
     * for example ".AMR" becomes ".amr". Null or any other extension, including ".m4a", becomes
     * ".mp3". Lowercasing uses the default locale.
     */
    static String compatibleExtension(String extension) {
        if (extension == null) {
            return ".mp3";
        }
        switch (extension.toLowerCase()) {
            case ".mp3":
            case ".amr":
            case ".aac":
            case ".wav":
            case ".3gpp":
                return extension.toLowerCase();
            default:
                return ".mp3";
        }
    }

    /**
     * 应用扫描入口：先尝试系统录音 provider，失败后再拉起录音页。
     */
    static void requestSystemIndex(Context context) {
        if (!isSupported(context)) {
            return;
        }
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver()
                    .acquireUnstableContentProviderClient(RECORDER_CLOUD_PROVIDER);
            // A returned client counts as success and is closed right away in finally; only a null
            // client or an exception reaches the activity fallback.
            if (client != null) {
                Log.d(TAG, "Started MIUI recorder 3.x directory index through provider");
                return;
            }
            Log.d(TAG, "MIUI recorder 3.x provider unavailable, waking recorder activity");
        } catch (Exception exception) {
            Log.w(TAG, "Could not start MIUI recorder 3.x provider", exception);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        // Posted to the main looper because the fallback starts activities and schedules the
        // delayed return.
        MAIN_HANDLER.post(() -> wakeRecorderActivity(context));
    }

    private static void wakeRecorderActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(RECORDER_PACKAGE, RECORDER_ACTIVITY));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // NEW_TASK is required when starting an activity from a non-Activity context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            if (context instanceof Activity) {
                Activity hostActivity = (Activity) context;
                // A 500 ms delay gives the recorder time to come up before the host is reordered
                // to the front; SINGLE_TOP reuses the existing instance instead of creating a new
                // one.
                MAIN_HANDLER.postDelayed(() -> {
                    Intent bringToFront = new Intent(hostActivity, hostActivity.getClass());
                    bringToFront.addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    hostActivity.startActivity(bringToFront);
                    hostActivity.overridePendingTransition(0, 0);
                }, 500);
            }
            Log.d(TAG, "Started MIUI recorder 3.x activity for directory sync");
        } catch (Exception exception) {
            Log.w(TAG, "Could not wake MIUI recorder 3.x activity", exception);
        }
    }
}
