/*
 * Unlike the MMAPI Manager, it opens only the tone device and WAV streams, and its players neither
 * loop nor send listener events.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the sound device. It shadows MicroEmulator's Manager, whose tone player is missing
 * and whose WAV player needs an audio line. Its players play nothing audible: they follow the
 * MMAPI states (STARTED while "playing" for the sound's length, then PREFETCHED) and print one
 * line per start, e.g. "sound: tone sequence, 12 bytes" or "sound: wav, 0.2 s".
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Any other locator gives a MediaException here, whereas MMAPI also defines others, such
        // as capture locators.
        if (!TONE_DEVICE_LOCATOR.equals(locator)) {
            throw new MediaException("unsupported locator " + locator);
        }
        return new SilentPlayer(0);
    }

    /**
     * Reads a PCM WAV stream; its length comes from the byte rate in the "fmt " chunk and the size
     * of the "data" chunk.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null stream gives an IOException here, where MMAPI specifies an
        // IllegalArgumentException.
        if (stream == null) {
            throw new IOException("no stream");
        }
        if (!"audio/x-wav".equals(type) && !"audio/wav".equals(type)) {
            throw new MediaException("unsupported type " + type);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        byte[] wav = bytes.toByteArray();
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4, "ISO-8859-1"))
                || !"WAVE".equals(new String(wav, 8, 4, "ISO-8859-1"))) {
            throw new MediaException("not a WAV stream");
        }
        int byteRate = 0;
        int dataSize = 0;
        for (int pos = 12; pos + 8 <= wav.length;) {
            String id = new String(wav, pos, 4, "ISO-8859-1");
            int size = littleEndian(wav, pos + 4);
            if (id.equals("fmt ") && pos + 20 <= wav.length) {
                byteRate = littleEndian(wav, pos + 16);
            } else if (id.equals("data")) {
                dataSize = size;
            }
            pos += 8 + size + (size & 1);
        }
        if (byteRate <= 0) {
            throw new MediaException("WAV stream without format");
        }
        return new SilentPlayer(dataSize * 1000L / byteRate);
    }

    private static int littleEndian(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    /** A player for a tone sequence (length 0 until setSequence) or a WAV sound of known length. */
    private static final class SilentPlayer implements Player, ToneControl, VolumeControl {

        private final boolean tone;
        private long lengthMillis;
        private int sequenceBytes;
        private int state = UNREALIZED;
        private long endTime;
        private int level = 100;
        private boolean muted;

        SilentPlayer(long wavMillis) {
            tone = wavMillis == 0;
            lengthMillis = wavMillis;
        }

        /**
         * Durations are counted in 1/64 notes at 120 beats a minute unless the sequence sets
         * TEMPO (beats / 4) or RESOLUTION. Blocks and repeats are not expanded.
         */
        public void setSequence(byte[] sequence) {
            // The sequence is not validated, and neither is the player's state; MMAPI's
            // ToneControl throws IllegalArgumentException for a malformed sequence.
            int tempo = 30;
            int resolution = 64;
            long units = 0;
            for (int i = 0; i + 1 < sequence.length; i += 2) {
                byte op = sequence[i];
                if (op == TEMPO) {
                    tempo = sequence[i + 1];
                } else if (op == RESOLUTION) {
                    resolution = sequence[i + 1];
                } else if (op >= SILENCE) {
                    units += sequence[i + 1];
                }
            }
            sequenceBytes = sequence.length;
            lengthMillis = units * 240000L / (resolution * tempo * 4L);
        }

        public synchronized void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() throws MediaException {
            // A closed player gives a MediaException here, where MMAPI throws an
            // IllegalStateException.
            if (state == CLOSED) {
                throw new MediaException("closed");
            }
            prefetch();
            state = STARTED;
            endTime = System.currentTimeMillis() + lengthMillis;
            System.out.println(tone ? "sound: tone sequence, " + sequenceBytes + " bytes"
                    : "sound: wav, " + lengthMillis / 1000.0 + " s");
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public synchronized int getState() {
            if (state == STARTED && System.currentTimeMillis() >= endTime) {
                state = PREFETCHED;
            }
            return state;
        }

        public synchronized void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public synchronized void close() {
            state = CLOSED;
        }

        public Control getControl(String name) {
            if (name.endsWith("VolumeControl") || (tone && name.endsWith("ToneControl"))) {
                return this;
            }
            return null;
        }

        public Control[] getControls() {
            return tone ? new Control[] { this, this } : new Control[] { this };
        }

        public int setLevel(int newLevel) {
            level = newLevel < 0 ? 0 : newLevel > 100 ? 100 : newLevel;
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public long setMediaTime(long now) {
            // No seek happens; the result is always 0, whatever time is asked for.
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public long getDuration() {
            return lengthMillis * 1000L;
        }

        public String getContentType() {
            return tone ? "audio/x-tone-seq" : "audio/x-wav";
        }

        /**
         * The count is ignored, so each start plays once, unlike MMAPI, which plays the media
         * count times.
         */
        public void setLoopCount(int count) {
        }

        /**
         * Listeners are never kept, so none receives the STARTED or END_OF_MEDIA events that MMAPI
         * delivers.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}
