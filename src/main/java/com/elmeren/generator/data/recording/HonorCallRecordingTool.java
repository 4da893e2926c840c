/*
 * Converts an audio file behind a content Uri into AAC audio in an MPEG-4 container, builds the
 * file name for the result, and checks whether the device's maker or brand matches.
 * transcodeAudioToM4a runs two stages through a temporary WAV file in the app cache directory.
 * First, decodeAudioToWav decodes the first audio track to 16-bit PCM, writing it after a reserved
 * header that is filled in at the end. Then encodeWavToM4a skips that header, feeds the PCM to an
 * AAC encoder and muxes the encoded output. AudioParameters carries the decoder's final sample
 * rate and channel count to the encoder. The temporary file is removed afterwards, or marked for
 * deletion on exit.
 */
package com.elmeren.generator.data.recording;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 荣耀设备通话录音的文件命名与转码工具。
 */
final class HonorCallRecordingTool {
    /**
     * Size of the canonical PCM WAV header that writeWavHeader fills: a 12-byte RIFF chunk, a
     * 24-byte fmt chunk and an 8-byte data chunk header. The decoder reserves exactly these bytes
     * and the encoder skips exactly these bytes, so both sides depend on this one value.
     */
    private static final int HEADER_SIZE_BYTES = 44;
    /**
     * Each dequeue call waits at most 10 ms (10000 µs), so both codec loops poll in turns instead
     * of blocking on one side.
     */
    private static final long CODEC_TIMEOUT_USECONDS = 10000L;
    /**
     * Upper bound on each PCM chunk fed to the encoder; the same value is also declared to the
     * encoder as its maximum input size.
     */
    private static final int TARGET_BUFFER_SIZE_BYTES = 16384;

    private HonorCallRecordingTool() {
    }

    /**
     * Both build fields are lowercased with Locale.ROOT so the device's locale cannot change the
     * match, and a null field counts as empty; a match in either field is enough.
     */
    static boolean isSupported() {
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("honor") || brand.contains("honor");
    }

    static String buildFileName(
            String contactAddress,
            String contactName,
            String displayDate,
            String extension
    ) {
        String safeName = sanitizeName(contactName);
        String prefix = safeName.isEmpty() ? contactAddress : safeName;
        return prefix + "@" + contactAddress + "_" + displayDate + extension;
    }

    static void transcodeAudioToM4a(
            Context context,
            Uri sourceUri,
            File recordingFile
    ) throws Exception {
        // The file is created before the try block, so if creation fails the exception propagates
        // and there is nothing to clean up.
        File tempPcm = File.createTempFile("honor_call_record_", ".wav", context.getCacheDir());
        try {
            AudioParameters parameters = decodeAudioToWav(context, sourceUri, tempPcm);
            encodeWavToM4a(tempPcm, recordingFile, parameters);
        } finally {
            // If the immediate delete fails, the file is marked for deletion when the VM exits
            // instead.
            if (tempPcm.exists() && !tempPcm.delete()) {
                tempPcm.deleteOnExit();
            }
        }
    }

    private static AudioParameters decodeAudioToWav(
            Context context,
            Uri sourceUri,
            File wavFile
    ) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        RandomAccessFile output = null;
        try {
            // The Uri is opened through the context, and no request headers are passed.
            extractor.setDataSource(context, sourceUri, null);
            int trackIndex = -1;
            MediaFormat format = null;
            String mimeType = null;
            // Only the first track whose MIME type starts with audio/ is used; every other track
            // is ignored.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat candidate = extractor.getTrackFormat(index);
                String mime = candidate.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = index;
                    format = candidate;
                    mimeType = mime;
                    break;
                }
            }
            if (trackIndex < 0 || format == null || mimeType == null) {
                throw new IllegalArgumentException("音频文件中没有可用音轨");
            }
            extractor.selectTrack(trackIndex);
            // The decoder is picked by the track's MIME type and configured from the track format,
            // with no surface and no crypto.
            decoder = MediaCodec.createDecoderByType(mimeType);
            decoder.configure(format, null, null, 0);
            decoder.start();
            output = new RandomAccessFile(wavFile, "rw");
            // Truncating first means a reused file keeps no stale bytes after the new data; the
            // zero bytes written next hold the header's place.
            output.setLength(0);
            output.write(new byte[HEADER_SIZE_BYTES]);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            long dataBytes = 0L;
            // These are starting values from the container. An output-format change reported by
            // the decoder replaces them, and the header and the encoder use whatever values are
            // current at the end.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
            // Each pass feeds at most one compressed sample, then drains at most one output
            // buffer. The loop ends only when an output buffer carries END_OF_STREAM.
            while (!outputDone) {
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_USECONDS);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                        if (inputBuffer == null) {
                            throw new IllegalStateException("无法读取音频解码缓冲区");
                        }
                        inputBuffer.clear();
                        int size = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor has no more samples, so one empty
                        // buffer flagged END_OF_STREAM is queued and input stops.
                        if (size < 0) {
                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    size,
                                    extractor.getSampleTime(),
                                    extractor.getSampleFlags()
                            );
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_USECONDS);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = decoder.getOutputFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // 未输出该字段时按 PCM 16-bit 处理。
                    pcmEncoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            : AudioFormat.ENCODING_PCM_16BIT;
                    // Only 16-bit PCM is accepted, because the WAV header and the encoder's frame
                    // math both assume 2 bytes per sample.
                    if (pcmEncoding != AudioFormat.ENCODING_PCM_16BIT) {
                        throw new IllegalStateException("当前手机无法将该音频转换为系统录音格式");
                    }
                    continue;
                }
                // Other negative results, such as no output being ready yet, just start the next
                // pass.
                if (outputIndex < 0) {
                    continue;
                }
                ByteBuffer outputBuffer = decoder.getOutputBuffer(outputIndex);
                // Empty buffers and codec-config buffers are not written, but the END_OF_STREAM
                // check and the buffer release below still run for them.
                if (outputBuffer != null
                        && bufferInfo.size > 0
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] chunk = new byte[bufferInfo.size];
                    outputBuffer.get(chunk);
                    output.write(chunk);
                    dataBytes += chunk.length;
                }
                outputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                decoder.releaseOutputBuffer(outputIndex, false);
            }
            // The header is written last because its size fields need the final PCM byte count.
            writeWavHeader(output, dataBytes, sampleRate, channelCount);
            return new AudioParameters(sampleRate, channelCount);
        } finally {
            extractor.release();
            // Errors from stop are swallowed so that release always runs; the output file is
            // closed last.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception ignored) {
                }
                decoder.release();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    private static void encodeWavToM4a(
            File wavFile,
            File recordingFile,
            AudioParameters parameters
    ) throws Exception {
        // The format asks for AAC-LC at 64 kbit/s per channel; for example, stereo gives 128000
        // bit/s.
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                parameters.sampleRate,
                parameters.channelCount
        );
        format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
        );
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000 * parameters.channelCount);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, TARGET_BUFFER_SIZE_BYTES);

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        FileInputStream input = null;
        boolean muxerStarted = false;
        int trackIndex = -1;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(
                    recordingFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            );
            input = new FileInputStream(wavFile);
            long skipRemaining = HEADER_SIZE_BYTES;
            // skip may skip fewer bytes than asked, so it is repeated until the whole header is
            // passed. A result of zero or less is treated as a read failure.
            while (skipRemaining > 0) {
                long skipped = input.skip(skipRemaining);
                if (skipped <= 0) {
                    throw new IllegalStateException("无法读取临时录音文件");
                }
                skipRemaining -= skipped;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // 16-bit PCM uses 2 bytes per sample for each channel; stereo gives 4 bytes per frame.
            int bytesPerFrame = parameters.channelCount * 2;
            long totalInputBytes = 0L;
            while (!outputDone) {
                if (!inputDone) {
                    int inputIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_USECONDS);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
                        if (inputBuffer == null) {
                            throw new IllegalStateException("无法读取 AAC 编码缓冲区");
                        }
                        inputBuffer.clear();
                        // Each chunk is the smaller of the buffer's free space and 16384 bytes.
                        byte[] chunk = new byte[Math.min(inputBuffer.remaining(), TARGET_BUFFER_SIZE_BYTES)];
                        int bytesRead = input.read(chunk);
                        // The timestamp comes from the bytes queued so far, before this chunk is
                        // added, so it marks the start of this chunk. Bytes are turned into whole
                        // frames first, then into microseconds. Example: at 44100 Hz stereo,
                        // 176400 bytes are 44100 frames, which is 1000000 µs.
                        long presentationTimeUs = totalInputBytes / bytesPerFrame * 1_000_000L
                                / parameters.sampleRate;
                        // At end of file, an empty buffer flagged END_OF_STREAM is queued with the
                        // time just past the last PCM byte.
                        if (bytesRead < 0) {
                            encoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    presentationTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                            inputDone = true;
                        } else {
                            inputBuffer.put(chunk, 0, bytesRead);
                            encoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    bytesRead,
                                    presentationTimeUs,
                                    0
                            );
                            totalInputBytes += bytesRead;
                        }
                    }
                }

                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_USECONDS);
                // The muxer track must come from the encoder's actual output format, so the track
                // is added and the muxer started on the first format change. A second change
                // throws, because no track can be added after the muxer has started.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) {
                        throw new IllegalStateException("AAC 输出格式重复变化");
                    }
                    trackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                    continue;
                }
                if (outputIndex < 0) {
                    continue;
                }
                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                if (outputBuffer != null
                        && bufferInfo.size > 0
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // An encoded sample that arrives before any output format has been seen cannot
                    // be muxed, so it fails the transcode.
                    if (!muxerStarted || trackIndex < 0) {
                        throw new IllegalStateException("AAC 编码器未提供输出格式");
                    }
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                }
                outputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                encoder.releaseOutputBuffer(outputIndex, false);
            }
            // Stop finalizes the container, so its failure fails the transcode.
            muxer.stop();
            // Clearing the flag stops the finally block from calling stop a second time after a
            // successful stop.
            muxerStarted = false;
        } finally {
            if (input != null) {
                input.close();
            }
            try {
                // Errors from stop are ignored so the encoder is still released.
                encoder.stop();
            } catch (Exception ignored) {
            }
            encoder.release();
            if (muxer != null) {
                // After a failure, stop is called only on a started muxer, and its errors are
                // swallowed so release always runs.
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Fills the reserved header: RIFF size is 36 plus the data bytes (the file length minus 8),
     * the fmt size is 16, the format code is 1 for PCM, and the bit depth is 16. Example: 44100 Hz
     * stereo gives a byte rate of 176400 and a block align of 4.
     */
    private static void writeWavHeader(
            RandomAccessFile file,
            long dataBytes,
            int sampleRate,
            int channelCount
    ) throws Exception {
        int byteRate = sampleRate * channelCount * 16 / 8;
        int blockAlign = channelCount * 16 / 8;
        file.seek(0);
        file.writeBytes("RIFF");
        writeLittleEndianInt(file, 36 + dataBytes);
        file.writeBytes("WAVEfmt ");
        writeLittleEndianInt(file, 16);
        writeLittleEndianShort(file, 1);
        writeLittleEndianShort(file, channelCount);
        writeLittleEndianInt(file, sampleRate);
        writeLittleEndianInt(file, byteRate);
        writeLittleEndianShort(file, blockAlign);
        writeLittleEndianShort(file, 16);
        file.writeBytes("data");
        writeLittleEndianInt(file, dataBytes);
    }

    /**
     * Writes the low 32 bits of the value, least significant byte first, as the WAV format
     * requires; higher bits are dropped.
     */
    private static void writeLittleEndianInt(RandomAccessFile file, long value) throws Exception {
        file.write((int) (value & 0xFF));
        file.write((int) ((value >> 8) & 0xFF));
        file.write((int) ((value >> 16) & 0xFF));
        file.write((int) ((value >> 24) & 0xFF));
    }

    private static void writeLittleEndianShort(RandomAccessFile file, int value) throws Exception {
        file.write(value & 0xFF);
        file.write((value >> 8) & 0xFF);
    }

    /**
     * Removes slashes, backslashes, the characters : * ? " < > | and @, and line breaks, then
     * trims the result. Removing @ keeps the name-address separator in buildFileName unique. A
     * null value gives an empty string.
     */
    private static String sanitizeName(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[\\\\/:*?\"<>|@\\r\\n]", "").trim();
    }

    /**
     * Holds the decoder's final sample rate and channel count, which set both the AAC format and
     * the timestamp math in the encoder.
     */
    private static final class AudioParameters {
        final int sampleRate;
        final int channelCount;

        AudioParameters(int sampleRate, int channelCount) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }
    }

}
