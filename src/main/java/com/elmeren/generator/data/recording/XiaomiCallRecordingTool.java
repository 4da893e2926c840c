/*
 * Imports a user-picked audio or video file as a native call recording for the detected phone
 * brand, running the whole job on one background thread. insertSelectedRecording checks storage
 * permission and the phone number, then picks the brand's directory and file-name pattern. It then
 * reads the duration and writes the file by copying, extracting the audio track from MP4, or
 * transcoding. It finishes by linking the file to the call log where the brand needs it and asking
 * the media scanner to index it. Results and errors reach the user as toasts posted to the main
 * thread. Any partial file is deleted on failure.
 */
package com.elmeren.generator.data.recording;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class XiaomiCallRecordingTool {
    private static final String TAG = "XiaomiCallRecording";
    /**
     * A single thread runs imports one at a time, so two imports never write into the recording
     * directory at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Toasts must be shown from the main looper, while the import runs on EXECUTOR.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private XiaomiCallRecordingTool() {
    }

    public static boolean isXiaomiDevice() {
        final String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        final String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("xiaomi") || brand.contains("xiaomi")
                || brand.contains("redmi");
    }

    public static boolean isHuaweiDevice() {
        final String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        final String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("huawei") || brand.contains("huawei");
    }

    public static boolean isHonorDevice() {
        return HonorCallRecordingTool.isSupported();
    }

    public static boolean isVivoDevice() {
        return VivoCallRecordingTool.isSupported();
    }

    public static boolean isOppoDevice() {
        final String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        final String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("oppo") || brand.contains("oppo");
    }

    /**
     * Gates insertSelectedRecording: only these four checks allow an import. isOppoDevice is not
     * part of it.
     */
    public static boolean isSupportedDevice() {
        return isXiaomiDevice() || isHuaweiDevice() || isHonorDevice() || isVivoDevice();
    }

    public static void insertSelectedRecording(
            Context context,
            String phoneNumber,
            String displayName,
            long callDate,
            Uri callLogUri,
            Uri sourceUri,
            String sourceFileName
    ) {
        // A null source or an unmatched device returns quietly, with no toast and no background
        // work.
        if (sourceUri == null || !isSupportedDevice()) {
            return;
        }
        // The application context is held by the background task, so it does not depend on the
        // calling component staying alive.
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File targetFile = null;
            try {
                // On API 30+ the target folders sit outside app storage, so all-files access is
                // required before anything is written.
                if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
                    throw new IllegalStateException("请先在“插入通话录音文件”页面开启文件访问权限");
                }
                // Keeps only digits and '+'. A number made only of other characters becomes empty
                // and is rejected.
                final String phone = sanitizePhone(phoneNumber);
                if (phone.length() == 0) {
                    throw new IllegalArgumentException("通话号码无效");
                }
                final boolean huawei = isHuaweiDevice();
                final boolean honor = isHonorDevice();
                final boolean vivo = isVivoDevice();
                // Checks run in a fixed order: the VivoCallRecordingTool path first, then a shared
                // folder for the Huawei and Honor checks, else the default folder. A device
                // matching more than one check takes the first match.
                final File directory = vivo
                        ? VivoCallRecordingTool.getCallRecordingDirectory()
                        : new File(
                                Environment.getExternalStorageDirectory(),
                                huawei || honor
                                        ? "Sounds/CallRecord"
                                        : "MIUI/sound_recorder/call_rec"
                        );
                // mkdirs can fail without throwing, so a false result is turned into an error
                // before any file is created.
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException("无法创建系统通话录音目录");
                }
                final boolean miuiV3 = MiuiV3CallRecordingTool.isSupported(appContext);
                final boolean mp4Source = isMp4(appContext, sourceUri, sourceFileName);
                // Transcoding happens for MP3 input on the Honor path, and for any input that is
                // neither MP4 nor M4A on the Vivo path. Other brands keep the source codec.
                final boolean transcodeToM4a = (honor && isMp3(appContext, sourceUri, sourceFileName))
                        || (vivo && !mp4Source
                                && !isM4a(appContext, sourceUri, sourceFileName));
                // Resolves the extension in steps. MP4 input becomes .m4a, since only its audio
                // track is kept. Otherwise the name's own extension is used, or .m4a if it has
                // none. Transcoding or the Vivo path then forces .m4a. Finally, on the MiuiV3
                // path, the result is passed through compatibleExtension.
                String extension = mp4Source
                        ? ".m4a"
                        : extensionOf(sourceFileName);
                if (extension.length() == 0) {
                    extension = ".m4a";
                }
                if (transcodeToM4a || vivo) {
                    extension = ".m4a";
                }
                extension = miuiV3
                        ? MiuiV3CallRecordingTool.compatibleExtension(extension)
                        : extension;
                // The compact stamp is used by the Honor, Huawei and default name patterns. The
                // Vivo path formats its own date.
                final String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                        .format(new Date(callDate));
                final String fileName;
                if (vivo) {
                    fileName = VivoCallRecordingTool.buildFileName(phone, displayName, callDate);
                } else if (honor) {
                    fileName = HonorCallRecordingTool.buildFileName(
                            phone,
                            displayName,
                            stamp,
                            extension
                    );
                } else if (huawei) {
                    fileName = formatHuaweiPhone(phone) + "_" + stamp + extension;
                } else {
                    // Default pattern is "name(phone)_stamp.ext". The name sanitizer removes
                    // parentheses and underscores so they can only appear as separators. An empty
                    // name repeats the phone, as in "123(123)_stamp.m4a".
                    final String name = sanitizeName(displayName);
                    fileName = (name.length() == 0 ? phone : name)
                            + "(" + phone + ")_" + stamp + extension;
                }
                // Avoids overwriting an existing recording with the same name.
                targetFile = uniqueFile(directory, fileName);
                final boolean legacyMiui = LegacyMiuiCallRecordingTool.isSupported(appContext);
                // Give the system time to handle the index request before the file is written.
                if (miuiV3) {
                    MiuiV3CallRecordingTool.requestSystemIndex(appContext);
                    Thread.sleep(1200L);
                } else if (legacyMiui) {
                    LegacyMiuiCallRecordingTool.requestSystemIndex(appContext);
                    Thread.sleep(1200L);
                }
                // Duration is read from the source, not the written file. Zero covers both
                // unreadable metadata and a true zero, and either one aborts the import.
                final long durationMs = readDuration(appContext, sourceUri);
                if (durationMs <= 0L) {
                    throw new IllegalArgumentException("无法读取录音时长，请选择可播放的录音");
                }
                // Choice of writer: MP4 remuxes its first audio track without re-encoding,
                // transcodeToM4a re-encodes, and anything else is copied byte for byte.
                if (mp4Source) {
                    extractAudio(appContext, sourceUri, targetFile);
                } else if (transcodeToM4a) {
                    HonorCallRecordingTool.transcodeAudioToM4a(appContext, sourceUri, targetFile);
                } else {
                    copy(appContext, sourceUri, targetFile);
                }
                // Rejects an output of zero bytes, for example from an empty source or an MP4
                // whose audio track had no samples.
                if (targetFile.length() <= 0L) {
                    throw new IllegalStateException("录音文件内容为空");
                }
                // Setting the modified time to the call time keeps the file ordered with the call
                // it belongs to.
                targetFile.setLastModified(callDate);
                if (vivo) {
                    VivoCallRecordingTool.attachToCallLog(
                            appContext,
                            callLogUri,
                            targetFile,
                            durationMs
                    );
                }
                // Indexing the new path lets media-store queries and the dialer's list find the
                // file without a rescan.
                MediaScannerConnection.scanFile(
                        appContext,
                        new String[]{targetFile.getAbsolutePath()},
                        null,
                        null
                );
                final String message = vivo
                        ? "录音已关联到通话记录"
                        : "录音文件已写入，请在系统通话详情查看";
                MAIN_HANDLER.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
            } catch (Exception error) {
                Log.w(TAG, "Recording import failed: " + error.getClass().getSimpleName());
                if (targetFile != null && targetFile.exists() && !targetFile.delete()) {
                    Log.w(TAG, "Could not delete incomplete recording");
                }
                final String message = error.getMessage();
                // Only IllegalStateException or IllegalArgumentException messages, which this
                // class sets itself, are shown to the user. Other exceptions get a generic text,
                // and only the exception class name is logged.
                final String displayMessage = "通话记录已生成，录音导入失败："
                        + (((error instanceof IllegalStateException
                        || error instanceof IllegalArgumentException)
                        && message != null
                        && !message.isEmpty())
                        ? message
                        : "系统通话录音写入失败");
                MAIN_HANDLER.post(() -> Toast.makeText(appContext, displayMessage, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Each format check accepts either a provider MIME type or a file-name suffix, so a provider
     * that reports no type still matches by name.
     */
    private static boolean isMp4(Context context, Uri uri, String name) {
        final String type = context.getContentResolver().getType(uri);
        return "video/mp4".equalsIgnoreCase(type)
                || (name != null && name.toLowerCase(Locale.ROOT).endsWith(".mp4"));
    }

    private static boolean isMp3(Context context, Uri uri, String name) {
        final String type = context.getContentResolver().getType(uri);
        return "audio/mpeg".equalsIgnoreCase(type)
                || "audio/mp3".equalsIgnoreCase(type)
                || (name != null && name.toLowerCase(Locale.ROOT).endsWith(".mp3"));
    }

    private static boolean isM4a(Context context, Uri uri, String name) {
        final String type = context.getContentResolver().getType(uri);
        final String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return "audio/mp4".equalsIgnoreCase(type)
                || "audio/m4a".equalsIgnoreCase(type)
                || lowerName.endsWith(".m4a");
    }

    /**
     * Returns the last dot and what follows, lower-cased with everything except a-z, 0-9 and dots
     * removed. For example, "Call 01.MP3" gives ".mp3", "x.b c" gives ".bc", and "rec." or "rec"
     * give "". Results longer than 8 characters are dropped as "".
     */
    private static String extensionOf(String sourceFileName) {
        if (sourceFileName == null) {
            return "";
        }
        final int dot = sourceFileName.lastIndexOf('.');
        if (dot < 0 || dot == sourceFileName.length() - 1) {
            return "";
        }
        final String extension = sourceFileName.substring(dot)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9.]", "");
        return extension.length() <= 8 ? extension : "";
    }

    private static String sanitizePhone(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9+]", "");
    }

    private static String sanitizeName(String name) {
        if (name == null) {
            return "";
        }
        // Strips parentheses and underscores as well as characters illegal in file names, because
        // the default pattern uses them as separators.
        return name.replaceAll("[\\\\/:*?\"<>|()_\\r\\n]", "").trim();
    }

    /**
     * An 11-digit number is grouped 3-4-4, so "+12345678901" gives "+123 4567 8901". Other lengths
     * keep plain digits after the optional '+'.
     */
    private static String formatHuaweiPhone(String phone) {
        final String prefix = phone.startsWith("+") ? "+" : "";
        final String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11) {
            return prefix + digits.substring(0, 3)
                    + " " + digits.substring(3, 7)
                    + " " + digits.substring(7);
        }
        return prefix + digits;
    }

    /**
     * Returns the plain name when it is free. Otherwise it inserts "_" plus the current millis
     * before the extension, turning "a.m4a" into "a_<millis>.m4a". A name whose only dot is at
     * index 0 keeps the whole name and gets no extension part.
     */
    private static File uniqueFile(File directory, String fileName) {
        final File original = new File(directory, fileName);
        if (!original.exists()) {
            return original;
        }
        final int dot = fileName.lastIndexOf('.');
        final String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        final String extension = dot > 0 ? fileName.substring(dot) : "";
        return new File(
                directory,
                name + "_" + System.currentTimeMillis() + extension
        );
    }

    /**
     * Both streams are in try-with-resources, so they are closed even when openInputStream returns
     * null and the check below throws.
     */
    private static void copy(Context context, Uri source, File target) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            if (input == null) {
                throw new IllegalStateException("无法读取所选文件");
            }
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies the first audio track's encoded samples into a new MPEG-4 container without decoding
     * them. Non-audio tracks are ignored.
     */
    private static void extractAudio(Context context, Uri source, File target) throws Exception {
        final MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, source, null);
            int audioTrack = -1;
            MediaFormat inputFormat = null;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                final MediaFormat format = extractor.getTrackFormat(index);
                final String type = format.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) {
                    audioTrack = index;
                    inputFormat = format;
                    break;
                }
            }
            if (audioTrack < 0 || inputFormat == null) {
                throw new IllegalArgumentException("MP4 文件中没有可用音轨");
            }
            extractor.selectTrack(audioTrack);
            muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            final int muxerTrack = muxer.addTrack(inputFormat);
            muxer.start();
            // Buffer size is the track's declared maximum sample size, or 1 MiB when none is
            // given, but never less than 256 KiB. A sample larger than the buffer makes
            // readSampleData fail.
            int maxInputSize = inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    : 1024 * 1024;
            final ByteBuffer buffer = ByteBuffer.allocate(Math.max(maxInputSize, 256 * 1024));
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                // Offset and buffer position are reset on each pass, because readSampleData writes
                // at offset 0 and the muxer reads from offset to size.
                bufferInfo.offset = 0;
                buffer.clear();
                final int size = extractor.readSampleData(buffer, 0);
                // A negative size is the extractor's end-of-stream signal.
                if (size < 0) {
                    break;
                }
                bufferInfo.size = size;
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(muxerTrack, buffer, bufferInfo);
                extractor.advance();
            }
            // Stop finalizes the file, so its failure fails the import.
            muxer.stop();
        } finally {
            extractor.release();
            // After a failure, stop throws if no sample was written or start was never reached,
            // and after the stop above it throws for the stopped muxer. That is swallowed so
            // release still frees the muxer and the original exception propagates.
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {}
                muxer.release();
            }
        }
    }

    /**
     * Returns the duration metadata in milliseconds. Any failure, a missing key or an unparsable
     * value yields 0, which the caller treats as unusable.
     */
    private static long readDuration(Context context, Uri source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, source);
            final String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0L : Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {}
        }
    }
}
