/*
 * Turns the tune and effect tables into file bytes. midi makes a one-track standard MIDI file from
 * a TUNES row. wav synthesises an EFFECTS row into a WAV file. Library failures are rethrown as
 * IllegalStateException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** BGM.pak tunes (standard MIDI files) and SFX.pak sounds (8 kHz 8-bit mono WAV). */
final class Sounds {
    /**
     * Each note lasts TICKS_PER_BEAT / 2 ticks, which is half a beat.
     */
    private static final int TICKS_PER_BEAT = 4;
    private static final int RATE = 8000;

    /** Tunes 0 round start, 1 character select (looped), 2 title/menu, 3 win, 4 lose: {program, notes...}. */
    static final int[][] TUNES = {
        {56, 60, 64, 67, 72},
        {0, 60, 62, 64, 67, 64, 62, 60, 55},
        {48, 67, 64, 60, 64, 67, 72, 67, 64},
        {56, 60, 64, 67, 72, 72},
        {56, 67, 63, 60, 55},
    };

    /** Sounds 0..8: {start Hz, end Hz, milliseconds, noise 0/1}. */
    static final int[][] EFFECTS = {
        {880, 880, 60, 0},   // 0 spare blip
        {660, 990, 80, 0},   // 1 menu confirm / guard
        {500, 250, 120, 0},  // 2 hit voice
        {700, 350, 120, 0},  // 3 hit voice (fighters 1 and 6)
        {150, 80, 90, 1},    // 4 impact
        {440, 440, 60, 0},   // 5 spare
        {300, 120, 160, 1},  // 6 heavy hit
        {350, 100, 180, 1},  // 7 heavy hit
        {1000, 1500, 120, 0}, // 8 item
    };

    static byte[] midi(int[] tune) {
        try {
            Sequence seq = new Sequence(Sequence.PPQ, TICKS_PER_BEAT);
            Track track = seq.createTrack();
            // The instrument from tune[0] is set on channel 0 at tick 0, before any note plays.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, tune[0], 0), 0));
            long t = 0;
            for (int i = 1; i < tune.length; i++) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, tune[i], 96), t));
                // Notes run back to back with no rests. Each NOTE_OFF shares its tick with the
                // next NOTE_ON.
                t += TICKS_PER_BEAT / 2;
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, tune[i], 0), t));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // File type 0 holds a single track.
            MidiSystem.write(seq, 0, out);
            return out.toByteArray();
        } catch (InvalidMidiDataException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A square-wave sweep (or noise) with a linear fade, unsigned 8-bit samples. */
    static byte[] wav(int[] fx) {
        // The sample count follows from the duration. For example, 120 ms at 8000 Hz gives 960
        // samples.
        int n = RATE * fx[2] / 1000;
        byte[] pcm = new byte[n];
        // Seeding with n makes the noise the same on every run for a given length.
        java.util.Random noise = new java.util.Random(n);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            // The frequency slides linearly from the start Hz toward the end Hz over the sound.
            double hz = fx[0] + (fx[1] - fx[0]) * (double) i / n;
            // Phase counts cycles. A fractional part below 0.5 is the high half of the square
            // wave.
            phase += hz / RATE;
            // The amplitude fades linearly from 48 toward 0, so samples stay between 80 and 176
            // around the unsigned midpoint 128.
            int level = 48 * (n - i) / n;
            boolean high = fx[3] == 1 ? noise.nextBoolean() : (phase % 1.0) < 0.5;
            pcm[i] = (byte) (128 + (high ? level : -level));
        }
        try {
            AudioFormat format = new AudioFormat(RATE, 8, 1, false, false);
            // The length is in frames, and each frame here is one byte, so it equals n.
            AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), format, n);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
