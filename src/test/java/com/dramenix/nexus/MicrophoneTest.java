/*
 * Tests the bridge's microphone calls: micStart's permission check, the live level, a recorded
 * clip returned as a base64 WAV, and page requests for audio capture. Recording state lives in the
 * static AudioState and is filled by a recorder thread, so tests poll with SignInTest.waitFor, and
 * stop the mic after each test so no thread runs into the next one.
 */
package com.dramenix.nexus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.PermissionRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AudioState;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /**
     * Each read fills the buffer with this value, so both the level and the WAV samples are known
     * in advance.
     */
    static final short SAMPLE = 0x1234;
    MainActivity activity;
    MainActivity.Bridge app;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("LaraApp");
        // A steady input that, like a device, blocks a little on each read.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // The short sleep keeps the recorder thread from spinning; an interrupt ends the
                // read with 0 samples.
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                Arrays.fill(buf, offset, offset + size, SAMPLE);
                return size;
            }
        });
    }

    /**
     * AudioState is static; stopping here keeps one test's recorder out of the next.
     */
    @After public void stop() { app.micStop(); }

    String lastRequestedPermission() {
        shadowOf(Looper.getMainLooper()).idle();
        // The first permission in the latest request; idling first delivers requests posted to the
        // main looper.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test public void micLevelNeedsThePermissionThenReportsTheInputsLevel() throws Exception {
        // Without RECORD_AUDIO, micStart returns false and asks for the permission.
        assertFalse(app.micStart());
        assertEquals(Manifest.permission.RECORD_AUDIO, lastRequestedPermission());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(app.micStart());
        // The level is set by the recorder thread, so the test waits, for up to 10 seconds, until
        // it turns positive.
        SignInTest.waitFor(() -> app.micLevel() > 0);
        // The level is the sample over 32768: 0x1234 = 4660, and 4660 / 32768 ≈ 0.1422.
        assertEquals(SAMPLE / 32768f, app.micLevel(), 1e-4f);
        app.micStop();
        assertNull(AudioState.recorder);
        // After stopping, the level reads 0 and the recorder is released.
        assertEquals(0f, app.micLevel(), 0f);
    }

    @Test public void aVoiceClipComesBackAsAWav() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(app.micStart());
        app.recBegin();
        // 3200 bytes is 1600 16-bit samples, a tenth of a second at 16000 Hz.
        SignInTest.waitFor(() -> AudioState.buffer.size() >= 3200);
        ByteBuffer wav = ByteBuffer.wrap(Base64.decode(app.recEnd(), Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN);
        // The canonical WAV header is 44 bytes; everything after it is sample data.
        int dataLength = wav.capacity() - 44;
        assertTrue(dataLength >= 3200);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF chunk size counts everything after its first 8 bytes: 36 header bytes plus the
        // data.
        assertEquals(36 + dataLength, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Format 1 (PCM), one channel, 16000 Hz, and 32000 bytes per second = 16000 × 1 channel ×
        // 2 bytes, at 16 bits per sample.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(dataLength, wav.getInt(40));
        // Every sample is stored little-endian, so 0x1234 is written as 0x34 then 0x12.
        for (int i = 44; i < wav.capacity(); i += 2) assertArrayEquals(new byte[]{0x34, 0x12}, new byte[]{wav.get(i), wav.get(i + 1)});
    }

    @Test public void pagePermissionRequestsFollowRecordAudio() {
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://nexus-host.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            @Override public void deny() { answers.add("deny"); }
        };
        // Without the permission the page is denied and the app asks for RECORD_AUDIO. Once it is
        // granted, the same request is granted for audio capture, as the answer order shows.
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(Manifest.permission.RECORD_AUDIO, lastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("deny", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }
}
