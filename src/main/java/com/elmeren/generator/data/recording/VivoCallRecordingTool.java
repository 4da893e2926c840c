/*
 * Lets the import flow place a recording where the matched brand's system dialer stores call
 * recordings, name it in that dialer's pattern, and link it to a call-log row. isSupported picks
 * the path; XiaomiCallRecordingTool then calls getCallRecordingDirectory and buildFileName, writes
 * the audio, and calls attachToCallLog last, once the file is complete.
 */
package com.elmeren.generator.data.recording;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class VivoCallRecordingTool {
    private static final String TAG = "VivoCallRecording";

    private VivoCallRecordingTool() {
    }

    /**
     * Both build fields are lower-cased with Locale.ROOT and null-guarded, so a missing value just
     * fails the match. A sub-brand name counts as well as the main one.
     */
    static boolean isSupported() {
        final String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        final String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("vivo")
                || brand.contains("vivo")
                || manufacturer.contains("iqoo")
                || brand.contains("iqoo");
    }

    /**
     * API 31 and later use a deeper relative path. Both are resolved against the shared external
     * storage root, not an app-private folder.
     */
    static File getCallRecordingDirectory() {
        final String relativePath = Build.VERSION.SDK_INT >= 31
                ? "Recordings/Record/Call"
                : "Record/Call";
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    /**
     * Falls back to the phone number when the cleaned name is empty. For example, name "A/B" gives
     * "AB yyyy-MM-dd HH-mm-ss.m4a". The extension is always .m4a, which is why the caller forces
     * .m4a output on this path.
     */
    static String buildFileName(String phone, String name, long timeMillis) {
        final String displayName = sanitizeName(name);
        final String base = displayName.length() == 0 ? phone : displayName;
        return base
                + " "
                + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.CHINA).format(new Date(timeMillis))
                + ".m4a";
    }

    /**
     * Must run after the audio file is fully written, since it stores that file's absolute path
     * and the duration in milliseconds as text in the call-log row.
     */
    static void attachToCallLog(
            Context context,
            Uri callLogUri,
            File audioFile,
            long durationMillis
    ) {
        // A null URI means the caller could not find the row it just created; throwing lets the
        // caller delete the file it wrote.
        if (callLogUri == null) {
            throw new IllegalStateException("无法定位刚生成的通话记录");
        }
        final ContentValues values = new ContentValues();
        values.put("record_path", audioFile.getAbsolutePath());
        values.put("record_duration", Long.toString(durationMillis));
        final int updated = context.getContentResolver().update(callLogUri, values, null, null);
        // Zero rows updated means the provider rejected or ignored the extra columns. This is
        // treated as failure rather than leaving an unlinked file.
        if (updated <= 0) {
            throw new IllegalStateException("无法关联 vivo 系统通话录音");
        }
        Log.d(TAG, "Attached recording to " + callLogUri + ", durationMs=" + durationMillis);
    }

    private static String sanitizeName(String name) {
        if (name == null) {
            return "";
        }
        // Removes characters that are illegal in file names, plus line breaks, then trims.
        // Parentheses and underscores are kept here, unlike the sanitizer in the caller.
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "").trim();
    }
}
