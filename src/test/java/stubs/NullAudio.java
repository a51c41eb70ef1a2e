/*
 * Provides one mixer that accepts source data lines and hands each caller a new output line, which
 * counts the frames written to it and sleeps for as long as that audio would play. Callers that
 * write audio are therefore paced in real time, and their frame and microsecond positions advance
 * as if the audio were heard. NullLine holds the open flag shared by the mixer and its lines; it
 * offers no controls and sends no line events.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card in the tests: a mixer whose output lines take audio in real time and
 * discard it, so that MicroEmulator's MIDI players can be realized and started on a machine
 * without audio hardware. Registered in META-INF/services of the test resources.
 */
public final class NullAudio extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed to create
     * one.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null", "tests", "discards audio", "1") {
    };
    private static final NullMixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The check compares object identity, so only the instance returned by getMixerInfo is
        // accepted; another Info with equal fields still throws.
        if (info != INFO) {
            throw new IllegalArgumentException();
        }
        return MIXER;
    }

    private static class NullLine implements Line {
        private final Line.Info info;
        boolean open;

        NullLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() { return info; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        /**
         * Throws for every control type, which matches isControlSupported always answering false.
         */
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    private static final class NullMixer extends NullLine implements Mixer {
        private static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, null);

        NullMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return SOURCE.matches(info); }
        /**
         * Returns a new Output for any requested info without checking it, so each player gets its
         * own format and frame count; lines are not tracked, so getSourceLines stays empty.
         */
        public Line getLine(Line.Info info) { return new Output(); }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** An output line that plays nothing but takes as long as the audio lasts. */
    private static final class Output extends NullLine implements SourceDataLine {
        /**
         * This default is 44.1 kHz, 16-bit, stereo, signed, little-endian, so one frame is 4
         * bytes; it holds until one of the open(format) calls replaces it.
         */
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize = 4096;
        private long frames;
        private boolean running;

        Output() {
            super(NullMixer.SOURCE);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            // A requested size of zero or less, such as AudioSystem.NOT_SPECIFIED (-1), keeps the
            // previous size, which starts at 4096.
            this.bufferSize = bufferSize > 0 ? bufferSize : this.bufferSize;
            open();
        }

        public void open(AudioFormat format) { open(format, bufferSize); }
        public int write(byte[] b, int off, int len) {
            // The floor of 1 keeps a NOT_SPECIFIED (-1) or zero frame size from giving a division
            // by zero or a negative frame count.
            int frameSize = Math.max(1, format.getFrameSize());
            frames += len / frameSize;
            try {
                // At the default format, 4096 bytes are 1024 frames, and 1024000 / 44100 gives a
                // 23 ms sleep.
                Thread.sleep((long) (1000L * len / frameSize / Math.max(1f, format.getFrameRate())));
            } catch (InterruptedException e) {
                // This restores the interrupt flag for the caller; write still reports every byte
                // as taken.
                Thread.currentThread().interrupt();
            }
            return len;
        }
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * The full buffer is always reported free, so writers never wait here; all pacing comes
         * from the sleep in write.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        /**
         * For example, 44100 frames at 44100 Hz give 1,000,000 µs.
         */
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate())); }
        public float getLevel() { return 0f; }
    }
}
