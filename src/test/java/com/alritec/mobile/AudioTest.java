/*
 * Exercises MainActivity's recording, import and resumed transcription and PcmInput's decoding
 * under Robolectric. A source provider feeds samples through ShadowAudioRecord, imported tracks
 * are registered with ShadowMediaExtractor, and results are read back from note.json and audio.pcm
 * through Host. Expected durations assume 16 kHz mono, so sample counts divided by 16_000 give the
 * seconds in each "[语音" marker. The private helpers record, decode, addTrack and read are shared
 * by the tests; read expects big-endian 16-bit samples, the layout Host.writeNote also writes.
 */
package com.alritec.mobile;

import static com.alritec.mobile.Host.assertStatus;
import static com.alritec.mobile.Host.click;
import static com.alritec.mobile.Host.document;
import static com.alritec.mobile.Host.pick;
import static com.alritec.mobile.Host.savedNote;
import static com.alritec.mobile.Host.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Recording, audio import and continued transcription, through the offline engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Test
    public void recordsThenTranscribesAndRefusesShortRecording() throws Exception {
        MainActivity activity = Host.workspace();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 40_000 samples at 16 kHz are 2.50 s, the frame count and duration asserted below.
        short[] tone = Host.tone(40_000, 8000);
        record(activity, tone);
        assertStatus(activity, "转写已保存。可以检查文字或生成总结。");
        JSONObject note = savedNote(activity);
        assertEquals(40_000, note.getLong("frames"));
        assertTrue(note.getString("transcript"), note.getString("transcript").startsWith("[语音 2.50 秒"));
        // The saved recording, read back as big-endian shorts, must equal the fed samples exactly.
        assertArrayEquals(tone, read(new File(Host.currentNote(activity), "audio.pcm")));

        // 1000 samples are 62.5 ms, which the app refuses as too short.
        record(activity, Host.tone(1000, 8000));
        assertStatus(activity, "录音太短，请重试。");

        // A permission answer that reaches an activity recreated on the key screen is dropped.
        MainActivity asking = Host.workspace();
        shadowOf(asking.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(asking, "开始录音");
        // The request code of the pending permission request is taken from the shadow and replayed
        // to a fresh activity that never asked.
        int code = shadowOf(asking).getLastRequestedPermission().requestCode;
        MainActivity recreated = Host.start();
        recreated.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        // The late denial must not move the fresh activity off the activation screen.
        assertTrue(Host.texts(recreated).contains("激活听记 AI"));
    }

    /** Clicks record, lets the microphone deliver the samples at 16 kHz, then stops. */
    private static void record(MainActivity activity, short[] samples) throws Exception {
        // Shared by the thread reading the source and the test thread polling progress, hence
        // atomic.
        AtomicInteger delivered = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Hands out the next chunk and, once every sample is out, returns 0 on each
                // further read.
                int start = delivered.get(), count = Math.min(size, samples.length - start);
                System.arraycopy(samples, start, data, offset, count);
                delivered.addAndGet(count);
                // A 1 ms pause per read spreads the recording over real time instead of one burst.
                try { Thread.sleep(1); } catch (InterruptedException ignored) { }
                return count;
            }
        });
        click(activity, "开始录音");
        // Polls until all samples are delivered or about 10 s have passed, then stops; settle lets
        // the transcription finish.
        for (int wait = 0; delivered.get() < samples.length && wait < 10_000; wait++) Thread.sleep(1);
        click(activity, "停止并转写");
        settle(activity);
    }

    @Test
    public void importsStereo44kTrackAsMono16kAndRefusesFileWithoutAudio() throws Exception {
        MainActivity activity = Host.workspace();
        Uri video = document(activity, "采访.mp4", null);
        // 66_150 frames at 44.1 kHz are 1.5 s; each frame is two identical 16-bit samples, 4
        // bytes, in native byte order.
        ByteBuffer stereo = ByteBuffer.allocate(66_150 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 66_150; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44_100));
            stereo.putShort(value).putShort(value);
        }
        addTrack(video, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2),
                stereo.array());
        pick(activity, "导入音视频／文本", video);
        assertStatus(activity, "转写已保存。可以检查文字或生成总结。");
        JSONObject note = savedNote(activity);
        // 1.5 s at 16 kHz mono is 24_000 frames, which shows both resampling and channel folding
        // took place.
        assertEquals(24_000, note.getLong("frames"));
        assertTrue(note.getString("transcript").startsWith("[语音 1.50 秒"));

        // No track is registered for this document, so the extractor finds no audio.
        pick(activity, "导入音视频／文本", document(activity, "幻灯片.mp4", null));
        assertStatus(activity, "处理未完成：这个文件没有可读取的音轨。");
    }

    @Test
    public void continuesAtSavedFrameAndSkipsQuietWindows() throws Exception {
        MainActivity activity = Host.start();
        // One 24 s window is 384_000 samples; the audio is two windows plus 6 s, 864_000 samples.
        int window = 24 * 16_000;
        short[] audio = new short[2 * window + 6 * 16_000];
        short[] loud = Host.tone(audio.length, 8000), quiet = Host.tone(audio.length, 40);
        // Samples 384_000 to 767_999 come from the quiet tone (amplitude 40); all others come from
        // the loud one.
        for (int i = 0; i < audio.length; i++) audio[i] = i < 2 * window && i >= window ? quiet[i] : loud[i];
        // frames is one window, so the first loud window counts as already transcribed and work
        // resumes at sample 384_000.
        File dir = Host.writeNote(activity, 1_700_000_000_000L, "录音", "前文", "", window, audio);
        Host.openNote(activity, dir);
        click(activity, "继续离线转写");
        settle(activity);
        JSONObject note = savedNote(activity);
        assertEquals(audio.length, note.getLong("frames"));
        String transcript = note.getString("transcript");
        assertTrue(transcript, transcript.startsWith("前文\n\n[语音 6.00 秒"));
        // Exactly one new marker: the quiet window adds none and the last 6 s add the one after
        // the saved text.
        assertEquals(transcript, 1, transcript.split("\\[语音").length - 1);
    }

    @Test
    public void decoderSinkConvertsEncodingsAndAveragesChannels() throws Exception {
        MediaFormat eightBit = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16_000, 1);
        eightBit.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_8BIT);
        // 8-bit samples are unsigned, (value − 128) × 256, so 0, 128 and 255 map to −32768, 0 and
        // 32512.
        assertArrayEquals(new short[] {-32768, 0, 32512}, decode(eightBit, new byte[] {0, (byte) 128, (byte) 255}));

        MediaFormat floats = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16_000, 2);
        floats.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
        ByteBuffer data = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
        data.putFloat(0.5f).putFloat(-0.5f).putFloat(1f).putFloat(1f).putFloat(2f).putFloat(0f);
        // Each channel is clamped to ±1 before averaging: (0.5, −0.5) gives 0, (1, 1) gives 32767,
        // and (2, 0) gives (1 + 0) / 2 = 0.5, i.e. 16384.
        assertArrayEquals(new short[] {0, 32767, 16384}, decode(floats, data.array()));

        MediaFormat stereo = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16_000, 2);
        data = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        data.putShort((short) 1000).putShort((short) -1000).putShort((short) 300).putShort((short) 100);
        // 16-bit stereo is averaged per frame: (1000 − 1000) / 2 = 0 and (300 + 100) / 2 = 200.
        assertArrayEquals(new short[] {0, 200}, decode(stereo, data.array()));
    }

    private static short[] decode(MediaFormat format, byte[] data) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Length and channel count go into the URI, so each call registers its track under a
        // different source.
        Uri uri = Uri.parse("content://media/track/" + data.length + "-" + format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        addTrack(uri, format, data);
        File output = new File(context.getCacheDir(), "decoded.pcm");
        // The progress callback is ignored here.
        PcmInput.decode(context, uri, output, seconds -> { });
        return read(output);
    }

    private static void addTrack(Uri uri, MediaFormat format, byte[] data) {
        // Registers the format and raw bytes so an extractor opened on this URI finds one track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null),
                format, data);
    }

    private static short[] read(File pcm) throws Exception {
        // Byte length halved; an odd trailing byte is not read.
        short[] samples = new short[(int) (pcm.length() / 2)];
        try (DataInputStream input = new DataInputStream(new FileInputStream(pcm))) {
            for (int i = 0; i < samples.length; i++) samples[i] = input.readShort();
        }
        return samples;
    }
}
