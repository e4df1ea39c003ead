/*
 * Reads PCM chunks of up to 800 samples from AudioState.recorder while AudioState.running is true
 * and publishes each chunk's RMS level as AudioState.level. When AudioState.recordingClip is set,
 * it appends the chunk as little-endian 16-bit bytes to AudioState.buffer while holding the
 * buffer's lock.
 */
package unnamed;

public final class AudioCaptureLoop implements Runnable {
    @Override public void run() {
        // le holds two bytes per sample, so 800 shorts fill all 1600 bytes.
        short[] pcm = new short[800]; byte[] le = new byte[1600];
        while (AudioState.running) {
            int n = AudioState.recorder.read(pcm, 0, pcm.length);
            if (n <= 0) continue;
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (double) pcm[i] * pcm[i];
                // The low byte comes first, so the sample 0x1234 is written as 0x34 then 0x12.
                le[i * 2] = (byte) (pcm[i] & 0xFF); le[i * 2 + 1] = (byte) (pcm[i] >> 8 & 0xFF);
            }
            // The level is RMS over full scale, so a constant sample of 16384 gives
            // 16384 / 32768 = 0.5.
            AudioState.level = (float) (Math.sqrt(sum / n) / 32768.0);
            // Only n * 2 bytes are written, so a short read doesn't append leftover bytes from an
            // earlier chunk.
            if (AudioState.recordingClip) { synchronized (AudioState.buffer) { AudioState.buffer.write(le, 0, n * 2); } }
        }
    }
}
