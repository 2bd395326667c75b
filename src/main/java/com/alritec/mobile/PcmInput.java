/*
 * Records from the microphone, or decodes a chosen audio file, into a raw stream of 16 kHz mono
 * 16-bit samples, written big-endian by DataOutputStream.writeShort. Both paths write through the
 * buffered stream from stream() and feed samples into Resample, which interpolates to RATE and
 * counts output frames. Progress is reported in whole seconds derived from that count. decode
 * wraps Resample in DecoderSink, which downmixes channels and converts the sample encoding, and
 * whose update must run whenever the codec reports a new output format.
 */
package com.alritec.mobile;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/** 麦克风录音与音频文件解码输入，统一写出 16 kHz 单声道 16 位 PCM。 */
final class PcmInput {
    /**
     * Output sample rate, and also the divisor that turns output frame counts into the progress
     * seconds.
     */
    static final int RATE = 16000;

    private PcmInput() {
    }

    /**
     * Blocks the calling thread until active returns false. Progress receives each elapsed second
     * of output once, when the value changes. Throws if none of the candidate rates gives an
     * initialized recorder.
     */
    static void record(File output, BooleanSupplier active, IntConsumer progress)
            throws IOException {
        AudioRecord recorder = null;
        int sampleRate = RATE;
        // 先试 16k，再退到硬件常见采样率。
        for (int candidate : new int[]{RATE, 48_000, 44_100}) {
            // A non-positive result means the device rejects this rate or configuration, so that
            // candidate is skipped.
            int minimum = AudioRecord.getMinBufferSize(candidate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) continue;
            try {
                // The buffer size is the larger of twice the minimum and candidate / 2 bytes; at
                // 48 kHz, 24000 bytes is 12000 samples, a quarter second.
                AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, candidate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum * 2, candidate / 2));
                if (audio.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder = audio;
                    sampleRate = candidate;
                    break;
                }
                // The instance that failed to initialize is released before the next rate is
                // tried.
                audio.release();
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (recorder == null) {
            throw new IOException("麦克风无法启动，请检查录音权限和设备状态。");
        }
        // The output file is created or truncated before the active check. A cancelled start
        // therefore leaves it empty, and the finally block still releases the recorder.
        try (DataOutputStream out = stream(output)) {
            if (!active.getAsBoolean()) return;
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("无法开始录音，麦克风可能被其他应用占用。");
            }
            // The capture rate may be 48 or 44.1 kHz; Resample converts whichever was chosen to 16
            // kHz.
            Resample resample = new Resample(out, sampleRate);
            int last = -1;
            short[] buffer = new short[2048];
            while (active.getAsBoolean()) {
                // A blocking read fills the whole 2048-sample buffer, so active is polled about
                // every 43 ms at 48 kHz.
                int read = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                if (read < 0) {
                    throw new IOException("麦克风已中断。已录到的音频可以在历史中转写。");
                }
                for (int sample = 0; sample < read; sample++) resample.accept(buffer[sample]);
                // frames counts 16 kHz output samples, so 32000 frames is 2 seconds whatever the
                // capture rate.
                int seconds = (int) (resample.frames / RATE);
                if (seconds != last) {
                    // Flushing at each new second pushes the audio written so far into the file,
                    // so it survives if a later read fails.
                    out.flush();
                    progress.accept(seconds);
                    last = seconds;
                }
            }
        } finally {
            try {
                // stop is skipped when recording never began, such as after an early return or a
                // failed start.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
            } finally {
                recorder.release();
            }
        }
    }

    /**
     * Decodes the first audio track only. Raw PCM is read directly and anything else goes through
     * MediaCodec. IllegalArgumentException and IllegalStateException from the media classes are
     * rethrown as IOException.
     */
    static void decode(Context context, Uri uri, File output, IntConsumer progress)
            throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try (DataOutputStream out = stream(output)) {
            extractor.setDataSource(context, uri, null);
            int track = -1;
            MediaFormat format = null;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat next = extractor.getTrackFormat(index);
                String type = next.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) {
                    track = index;
                    format = next;
                    break;
                }
            }
            if (track < 0) throw new IOException("这个文件没有可读取的音轨。");
            extractor.selectTrack(track);
            String mime = format.getString(MediaFormat.KEY_MIME);
            DecoderSink sink = new DecoderSink(out, format);
            // The raw buffer uses the track's max input size clamped to 8 MiB but never below 1
            // MiB: no size gives 1 MiB, and 20 MB gives 8 MiB.
            if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(mime)) {
                // 原始 PCM 直接按提取器样本读取，不经解码器。
                ByteBuffer raw = ByteBuffer.allocate(Math.max(1_048_576, Math.min(
                        format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0, 8_388_608)));
                int last = -1;
                while (true) {
                    // A negative size marks the end of the track's samples.
                    int size = extractor.readSampleData(raw, 0);
                    if (size < 0) break;
                    // The limit confines the sink to this sample's bytes, and clear afterwards
                    // restores full capacity for the next read.
                    raw.position(0);
                    raw.limit(size);
                    sink.accept(raw);
                    raw.clear();
                    extractor.advance();
                    int seconds = (int) (sink.resample.frames / RATE);
                    if (seconds != last) {
                        progress.accept(seconds);
                        last = seconds;
                    }
                }
            } else {
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(format, null, null, 0);
                codec.start();
                // input turns false once end of stream has been queued; finished turns true only
                // when an output buffer carries the end-of-stream flag.
                boolean input = true;
                boolean finished = false;
                int last = -1;
                long lastAdvance = SystemClock.elapsedRealtime();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!finished) {
                    if (input) {
                        // The 10 ms timeout keeps the loop alternating between feeding input and
                        // draining output.
                        int sample = codec.dequeueInputBuffer(10_000);
                        if (sample >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(sample);
                            if (buffer == null) throw new IOException("读取音轨缓冲区失败。");
                            buffer.clear();
                            int size = extractor.readSampleData(buffer, 0);
                            if (size < 0) {
                                // An empty buffer flagged end of stream tells the decoder no more
                                // input follows.
                                codec.queueInputBuffer(sample, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                input = false;
                            } else {
                                codec.queueInputBuffer(sample, 0, size,
                                        Math.max(0, extractor.getSampleTime()), 0);
                                extractor.advance();
                            }
                            // lastAdvance is reset on any input, format or output event and feeds
                            // the stall check below.
                            lastAdvance = SystemClock.elapsedRealtime();
                        }
                    }
                    int index = codec.dequeueOutputBuffer(info, 10_000);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // A format change may alter channels, encoding or rate, so the sink must
                        // be updated before it takes the next output buffer.
                        sink.update(codec.getOutputFormat());
                        lastAdvance = SystemClock.elapsedRealtime();
                        continue;
                    }
                    if (index >= 0) {
                        try {
                            // Codec-config buffers carry setup data rather than audio and are
                            // skipped.
                            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                ByteBuffer buffer = codec.getOutputBuffer(index);
                                if (buffer == null) throw new IOException("音轨解码没有返回数据。");
                                // The limit is set first because position throws if the new
                                // position exceeds the current limit.
                                buffer.limit(info.offset + info.size);
                                buffer.position(info.offset);
                                sink.accept(buffer);
                                int seconds = (int) (sink.resample.frames / RATE);
                                if (seconds != last) {
                                    progress.accept(seconds);
                                    last = seconds;
                                }
                            }
                            finished = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        } finally {
                            // The buffer goes back to the codec even when the sink throws.
                            codec.releaseOutputBuffer(index, false);
                            lastAdvance = SystemClock.elapsedRealtime();
                        }
                        continue;
                    }
                    // Decoding is aborted when 15 seconds pass with no input accepted and no
                    // output or format event.
                    if (SystemClock.elapsedRealtime() - lastAdvance > 15_000) {
                        throw new IOException("音轨解码超时，请先转换成常见的 MP3、WAV 或 MP4 格式。");
                    }
                }
            }
            // A file that decodes to no samples is treated as an error instead of producing an
            // empty output.
            if (sink.resample.frames == 0) throw new IOException("没有解码出有效音频。");
        } catch (IllegalArgumentException | IllegalStateException error) {
            throw new IOException("此手机无法解码所选音轨。请试用 MP3、WAV、M4A 或 MP4。", error);
        } finally {
            if (codec != null) codec.release();
            extractor.release();
        }
    }

    /**
     * Truncates or creates the file and adds a 32 KiB buffer; callers own and close the stream.
     */
    private static DataOutputStream stream(File output) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output), 32_768));
    }

    /** 流式线性插值重采样到 16 kHz。 */
    private static final class Resample {
        final DataOutputStream out;
        /**
         * Current input rate in Hz.
         */
        int rate;
        /**
         * Input samples accepted since the last rate reset.
         */
        long index;
        /**
         * Position of the next output sample. Input sample i sits at i * RATE and output j at j *
         * rate, in units of 1 / (rate * RATE) seconds.
         */
        long next;
        float previous;
        /**
         * Total output samples written; a rate change does not reset it.
         */
        long frames;

        Resample(DataOutputStream out, int rate) {
            this.out = out;
            this.rate = rate;
        }

        /**
         * A new rate restarts the time grid; previous is reseeded on the next accept because index
         * becomes 0.
         */
        void rate(int sampleRate) {
            if (sampleRate != rate) {
                rate = sampleRate;
                index = 0;
                next = 0;
            }
        }

        void accept(float sample) throws IOException {
            // The range check also prevents a rate of 0, which would leave next stuck and loop
            // forever.
            if (rate < 1_000 || rate > 384_000) throw new IOException("音轨采样率异常。");
            // Long arithmetic matters here: as an int, index * 16000 would overflow after about
            // 134217 samples.
            long cursor = index * RATE;
            if (index == 0) previous = sample;
            // Each output sample is interpolated between previous and sample. At 8 kHz, input 1
            // (cursor 16000) emits at next 8000 with ratio 0.5 and at next 16000 with ratio 1.
            while (next <= cursor) {
                float ratio = 1f - (cursor - next) / (float) RATE;
                int value = Math.round(previous + (sample - previous) * ratio);
                out.writeShort(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
                next += rate;
                frames++;
            }
            previous = sample;
            index++;
        }
    }

    /**
     * Turns interleaved frames in the decoder's encoding into mono values on the 16-bit scale and
     * passes them to Resample.
     */
    private static final class DecoderSink {
        final Resample resample;
        int channels;
        int encoding;

        DecoderSink(DataOutputStream out, MediaFormat format) {
            resample = new Resample(out, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            update(format);
        }

        void update(MediaFormat format) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // When no encoding key is present, the output is taken to be 16-bit PCM.
            encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                    ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    : AudioFormat.ENCODING_PCM_16BIT;
            resample.rate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        }

        void accept(ByteBuffer buffer) throws IOException {
            // Multi-byte samples are read in the platform's native byte order.
            buffer.order(ByteOrder.nativeOrder());
            int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                    : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4
                    : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3
                    : encoding == AudioFormat.ENCODING_PCM_32BIT ? 4
                    : encoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : -1;
            if (bytes <= 0) throw new IOException("此音轨的 PCM 格式不受支持。");
            if (channels <= 0 || channels > 32) throw new IOException("音轨声道数异常。");
            // Trailing bytes that do not make a whole frame are left unread and are not carried
            // into the next buffer.
            while (buffer.remaining() >= channels * bytes) {
                float sum = 0;
                for (int channel = 0; channel < channels; channel++) {
                    if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                        // Unsigned 8-bit is centred on 128 and scaled by 256, so 0 becomes -32768
                        // and 255 becomes 32512.
                        sum += ((buffer.get() & 255) - 128) * 256;
                    } else if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                        sum += Math.max(-1f, Math.min(1f, buffer.getFloat())) * Short.MAX_VALUE;
                    } else if (encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED) {
                        // 丢弃最低字节，只保留高 16 位。
                        buffer.get();
                        sum += (short) (buffer.get() & 255 | buffer.get() << 8);
                    } else if (encoding == AudioFormat.ENCODING_PCM_32BIT) {
                        // Dividing by 65536 keeps the top 16 bits, so 0x7FFF0000 becomes 32767.
                        sum += buffer.getInt() / 65_536f;
                    } else {
                        sum += buffer.getShort();
                    }
                }
                // Channels are averaged, so a stereo frame of 1000 and -1000 gives 0.
                resample.accept(sum / channels);
            }
        }
    }
}
