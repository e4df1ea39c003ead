/*
 * Keeps audio capture state in static fields shared across threads: level, byte buffer, running
 * and clip flags, recorder and effects.
 */
package unnamed;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;

import java.io.ByteArrayOutputStream;

public abstract class AudioState {
    public static volatile float level;
    public static final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public static volatile boolean running = false;
    public static volatile boolean recordingClip = false;

    public static AudioRecord recorder;
    public static AudioEffect echoCanceler, noiseSuppressor;

    /**
     * Writes the low `bytes` bytes of value, least significant first; e.g. 0x1234 with bytes 2
     * writes 0x34, then 0x12.
     */
    public static void writeIntLittleEndian(ByteArrayOutputStream stream, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            stream.write((value >> (8 * i)) & 0xFF);
        }
    }


}
