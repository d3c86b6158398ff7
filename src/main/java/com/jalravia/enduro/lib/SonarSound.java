/*
 * Plays short stereo ping tones on a background audio thread, one per call to Ping. Pitch follows
 * speed, loudness and reverb amount follow distance, and left/right balance follows azimuth. Ping
 * creates one shared instance on first use. Add turns each request into a Voice, spaces its start
 * from other recent pings, and queues it under the lock. The render thread moves queued voices
 * into the active list and mixes them block by block with a precomputed envelope and chirp. It
 * then adds two reverbs, soft-clips the result and writes it to a streaming float AudioTrack,
 * pausing the track after a stretch of silence.
 */
package com.jalravia.enduro.lib;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import unnamed.AudioTrackBuilderCompat;

public final class SonarSound {

    /**
     * Enforced by LimitVoices each time pending voices are merged into the active list.
     */
    private static final int MAX_VOICES = 12;
    private static final double MAX_KMH = 150.0;

    private static final double DIST_NEAR_M = 50.0;
    private static final double DIST_FAR_M  = 5000.0;

    /**
     * The gap between ping starts is SWEEP_ROUND_MS divided by the pings seen in the last second,
     * clamped to this range. For example, 3 pings give 300, clamped to 180 ms, and 10 pings give
     * 90 ms.
     */
    private static final double GAP_MIN_MS =  70.0;
    private static final double GAP_MAX_MS = 180.0;
    private static final double SWEEP_ROUND_MS = 900.0;
    /**
     * No ping is scheduled further ahead than this, however many are already queued.
     */
    private static final long MAX_QUEUE_MS = 800;
    private static final long IDLE_PAUSE_MS = 2500;

    /**
     * Settings used instead of the speed mapping when speed is below 1 km/h.
     */
    private static final double TICK_HZ = 260.0;
    private static final int TICK_SPEEDUP = 3;
    private static final float GAIN_TICK = 0.35f;
    private static final float SEND_TICK = 0.20f;

    private static final float SEND_NEAR = 0.35f;
    private static final float SEND_FAR  = 0.80f;
    private static final float SEND_LOW_EXTRA = 0.30f;

    /**
     * Add computes crowd as (pings in last second - 2) / (CROWD_FULL - CROWD_FROM), so it is 0 for
     * one or two pings and 1 from six.
     */
    private static final int CROWD_FROM = 2;
    private static final int CROWD_FULL = 6;
    private static final float CROWD_DETUNE_CUT = 0.0f;
    private static final float CROWD_SEND_CUT = 0.10f;

    private static final float GAIN_FAR      = 0.4f;
    private static final float GAIN_UNKNOWN  = 0.7f;
    /**
     * Pitch doubles every 120 km/h. At 120 km/h the tone is 640 Hz, and the 150 km/h cap gives
     * about 761 Hz.
     */
    private static final double KMH_PER_OCTAVE = 120.0;
    private static final double BASE_HZ        = 320.0;
    private static final double VIBRATO_HZ       = 5.5;
    private static final double VIBRATO_DEPTH    = 0.003;
    private static final double VIBRATO_HZ_LOW    = 3.5;
    private static final double VIBRATO_DEPTH_LOW = 0.008;
    private static final double DETUNE_BEAT_HZ = 3.0;
    private static final float DETUNE_GAIN = 0.7f;
    private static final double CHIRP = 0.08;
    private static final double CHIRP_S = 0.05;
    private static final double ATTACK_S  = 0.006;
    private static final double HOLD_S    = 0.06;
    private static final double DECAY_S   = 0.17;
    private static final double TAIL_FADE_S = 0.03;
    private static final double SWELL_S = 0.03;
    private static final double MIX_GAIN_SMOOTH_S = 0.03;

    /**
     * Sets the envelope and chirp length: 26460 frames at 44100 Hz.
     */
    private static final double PING_LEN_S = 0.6;

    /**
     * Speed at which Add's slow factor reaches 0; below it the vibrato gets slower and deeper, the
     * detuned oscillator louder, and the reverb send larger.
     */
    private static final double MYSTERY_KMH = 60.0;

    private static final float WET = 0.26f;
    private static final float REVERB_INPUT = 0.15f;
    private static final float COMB_FEEDBACK = 0.84f;
    private static final float COMB_DAMP = 0.55f;
    private static final float ALLPASS_FEEDBACK = 0.5f;
    private static final float MASTER = 0.30f;

    /**
     * Frames per render block; the output buffer holds twice this many interleaved floats.
     */
    private static final int BLOCK_FRAMES = 512;
    private static final int SIN_TABLE_SIZE = 4096;

    /**
     * Extra samples added to every right-channel reverb line so the two reverbs decorrelate.
     */
    private static final int STEREO_SPREAD_44K = 23;

    /**
     * Delay lengths in samples at 44.1 kHz; Reverb scales them to the real sample rate.
     */
    private static final int[] COMB_44K = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
    private static final int[] ALLPASS_44K = {556, 441, 341, 225};

    // One extra entry so interpolation can read index + 1 without wrapping.
    private static final float[] SIN_TABLE = new float[SIN_TABLE_SIZE + 1];

    static {
        // The loop includes SIN_TABLE_SIZE itself, so the last entry repeats the start of the
        // cycle for interpolation.
        for (int i = 0; i <= SIN_TABLE_SIZE; i++) {
            SIN_TABLE[i] = (float) Math.sin(2.0 * Math.PI * i / SIN_TABLE_SIZE);
        }
    }

    /**
     * Holds parameters fixed by Add plus oscillator state that only the render thread changes
     * afterwards. startFrame and endFrame are measured against age, which starts at 0 when the
     * voice enters the active list.
     */
    public static final class Voice {
        double frequency;
        int startFrame;
        int endFrame;
        /**
         * Envelope frames consumed per output frame; a tick uses 3, so it plays the same envelope
         * in a third of the time.
         */
        int speedup;
        float gain;
        float send;
        float gainL;
        float gainR;
        double detune;
        float detGain;
        /**
         * Keeps the sum of the main and detuned oscillators near unit level: 1 / (1 + 0.5 *
         * detGain).
         */
        float norm;
        double vibDepth;
        double lfoStep;

        double phase;
        double phase2;
        double lfoPhase;
        float swell;
        float swellK;
        /**
         * Frames rendered since the voice entered the active list, advanced a whole block at a
         * time.
         */
        int age = 0;
    }

    /** Mono reverb made of damped feedback combs followed by allpass diffusers. */
    public static final class Reverb {

        final float[][] combLine;
        final int[] combPos;
        final float[] combLp;

        final float[][] allpassLine;
        final int[] allpassPos;

        /**
         * Each line length is (base + spread) * sr / 44100, at least 1. At 48000 Hz the first
         * right comb is (1116 + 23) * 1.0884, about 1239 samples.
         */
        public Reverb(int sr, int spread) {
            double scale = sr / 44100.0;

            combLine = new float[COMB_44K.length][];
            combPos = new int[COMB_44K.length];
            combLp = new float[COMB_44K.length];
            for (int i = 0; i < COMB_44K.length; i++) {
                int len = Math.max(1, (int) ((COMB_44K[i] + spread) * scale));
                combLine[i] = new float[len];
            }

            allpassLine = new float[ALLPASS_44K.length][];
            allpassPos = new int[ALLPASS_44K.length];
            for (int i = 0; i < ALLPASS_44K.length; i++) {
                int len = Math.max(1, (int) ((ALLPASS_44K[i] + spread) * scale));
                allpassLine[i] = new float[len];
            }
        }

        /**
         * Zeroes the delay lines and damping filters so a restarted track does not replay an old
         * tail.
         */
        public void Clear() {
            for (float[] a : combLine) Arrays.fill(a, 0f);
            for (float[] a : allpassLine) Arrays.fill(a, 0f);
            Arrays.fill(combLp, 0f);
        }

        /**
         * Produces one output sample and advances every line by one position, so each instance
         * must be called exactly once per frame. Parallel combs are summed, then passed through
         * the allpass stages in series.
         */
        public float Process(float x) {
            float acc = 0f;

            for (int i = 0; i < combLine.length; i++) {
                float[] d = combLine[i];
                int p = combPos[i];
                float out = d[p];
                // One-pole low-pass in the feedback path; the larger COMB_DAMP, the faster high
                // frequencies die in the tail.
                combLp[i] = (1f - COMB_DAMP) * out + COMB_DAMP * combLp[i];
                d[p] = x + COMB_FEEDBACK * combLp[i];
                if (++p >= d.length) p = 0;
                combPos[i] = p;
                acc += out;
            }

            float y = acc;
            for (int i = 0; i < allpassLine.length; i++) {
                float[] d = allpassLine[i];
                int p = allpassPos[i];
                float delayed = d[p];
                float v = y + ALLPASS_FEEDBACK * delayed;
                d[p] = v;
                // Output is the delayed value minus the input, while the stored value carries
                // feedback, giving a flat-magnitude diffuser.
                y = delayed - y;
                if (++p >= d.length) p = 0;
                allpassPos[i] = p;
            }

            return y;
        }
    }

    /**
     * Volatile so the double-checked creation in Ping publishes a fully built instance.
     */
    private static volatile SonarSound instance;

    /**
     * Guards pending, recentNs, nextSlotNs, thread and the wait/notify handoff. activeVoices and
     * the track are changed only on the render thread.
     */
    private final Object lock = new Object();
    private final List<Voice> pending = new ArrayList<>();
    private final List<Voice> activeVoices = new ArrayList<>();
    private final Random random = new Random();

    private final Reverb reverbL;
    private final Reverb reverbR;
    private final float[] reverbInput = new float[BLOCK_FRAMES];

    private final int sampleRate;
    private final float[] envelope;
    private final float[] chirp;
    private final float mixGainK;
    /**
     * Timestamps of Add calls within the last second.
     */
    private final ArrayDeque<Long> recentNs = new ArrayDeque<>();
    /**
     * Earliest time the next ping may start; each Add pushes it one gap past its own slot.
     */
    private long nextSlotNs = 0;

    /**
     * Smoothed master gain, moved each frame toward 1/sqrt(live voices).
     */
    private float mixGain = 1f;

    private AudioTrack track;
    private Thread thread;

    /**
     * A failed query or a rate outside 8–96 kHz falls back to 44100.
     */
    private SonarSound() {
        int sr;
        try {
            sr = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            sr = 0;
        }
        if (sr < 8000 || sr > 96000) sr = 44100;
        sampleRate = sr;

        // Precomputed amplitude envelope and pitch chirp for one ping.
        int len = (int) (PING_LEN_S * sr);
        // The attack rises with a 6 ms time constant, and decay starts after 60 ms. For example,
        // at 0.23 s the level is about 0.37. The last 30 ms ramp linearly to zero.
        int fadeLen = (int) (TAIL_FADE_S * sr);
        envelope = new float[len];
        chirp = new float[len];
        for (int i = 0; i < len; i++) {
            double t = i / (double) sr;
            double e = 1.0 - Math.exp(-t / ATTACK_S);
            if (t > HOLD_S) e *= Math.exp(-(t - HOLD_S) / DECAY_S);
            int tail = len - i;
            if (tail < fadeLen) e *= tail / (double) fadeLen;
            envelope[i] = (float) e;

            // The pitch starts 8% sharp and glides down to nominal with a 50 ms time constant.
            chirp[i] = (float) (1.0 + CHIRP * Math.exp(-t / CHIRP_S));
        }

        // One-pole coefficient: mixGain covers about 63% of the way to its target every 30 ms.
        mixGainK = (float) (1.0 - Math.exp(-1.0 / (sampleRate * MIX_GAIN_SMOOTH_S)));

        reverbL = new Reverb(sampleRate, 0);
        reverbR = new Reverb(sampleRate, STREO_SPREAD_FIX);
    }

    private static final int STREO_SPREAD_FIX = STEREO_SPREAD_44K;

    private static double Clamp01(double x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    /** Maps a distance in metres onto 0..1 on a log scale between the near and far limits. */
    private static double DistancePos(double m) {
        // NaN passes through so Add can choose the unknown-distance settings. Otherwise 50 m or
        // less gives 0, 500 m gives 0.5, and 5000 m or more gives 1.
        if (Double.isNaN(m)) return Double.NaN;
        return Clamp01(Math.log10(Math.max(m, DIST_NEAR_M) / DIST_NEAR_M)
                / Math.log10(DIST_FAR_M / DIST_NEAR_M));
    }

    /**
     * Takes speed in metres per second, distance in metres and azimuth in degrees. Returns the
     * scheduling delay in milliseconds and 0, or {0, 0} if anything throws.
     */
    public static int[] Ping(float speedMs, double distanceM, double azimuth) {
        try {
            SonarSound inst = instance;
            if (inst == null) {
                synchronized (SonarSound.class) {
                    inst = instance;
                    if (inst == null) instance = inst = new SonarSound();
                }
            }
            return inst.Add(speedMs, distanceM, azimuth);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            return new int[] { 0, 0 };
        }
    }

    private int[] Add(float sp, double dist, double azimuth) {
        double kmh;
        // NaN or negative speed counts as standstill and so becomes a tick.
        if (Float.isNaN(sp) || sp < 0) kmh = 0.0; else kmh = sp * 3.6;

        int baseMs;
        long delayNs;
        int depth;
        synchronized (lock) {
            long now = System.nanoTime();

            // Space pings out more tightly the more arrived within the last second.
            recentNs.addLast(now);
            while (!recentNs.isEmpty() && now - recentNs.peekFirst() > 1_000_000_000L) recentNs.pollFirst();
            // Includes this call, so h is at least 1.
            int h = recentNs.size();

            double gapMs = Math.max(GAP_MIN_MS, Math.min(GAP_MAX_MS, SWEEP_ROUND_MS / (double) h));

            // A ping plays at once if the previous slot has passed; otherwise it waits, but never
            // more than MAX_QUEUE_MS. A burst of 10 pings in a second lands 90 ms apart.
            long slot = Math.max(now, nextSlotNs);
            if (slot - now > MAX_QUEUE_MS * 1_000_000L) slot = now + MAX_QUEUE_MS * 1_000_000L;
            delayNs = slot - now;
            baseMs = (int) (delayNs / 1_000_000L);
            nextSlotNs = slot + (long) (gapMs * 1_000_000L);
            depth = h - 2;
        }

        float crowd = (float) Clamp01(depth / (double) (CROWD_FULL - CROWD_FROM));

        boolean tick = kmh < 1.0;
        double azRad = Double.isNaN(azimuth) ? 0 : Math.toRadians(azimuth);
        double distPos = DistancePos(dist);

        Voice v = new Voice();
        // Delay in frames relative to the voice's age; 90 ms at 48000 Hz is 4320 frames.
        v.startFrame = (int) (sampleRate * delayNs / 1_000_000_000L);

        if (tick) {
            v.frequency = TICK_HZ;
            v.speedup = TICK_SPEEDUP;
            v.gain = GAIN_TICK;
            v.send = SEND_TICK;
        } else {
            double c = Math.min(kmh, MAX_KMH);
            v.frequency = BASE_HZ * Math.pow(2.0, c / KMH_PER_OCTAVE);
            v.speedup = 1;
            if (Double.isNaN(distPos)) {
                v.gain = GAIN_UNKNOWN;
                v.send = SEND_NEAR + (SEND_FAR - SEND_NEAR) * 0.5f;
            } else {
                // Gain falls from 1 near to GAIN_FAR far; 500 m gives gain 0.7 and send 0.575.
                v.gain     = (float) (1.0 - (1.0 - GAIN_FAR) * distPos);
                v.send = (float) (SEND_NEAR + (SEND_FAR - SEND_NEAR) * distPos);
            }
        }

        // A random start phase keeps simultaneous pings from wobbling in step.
        v.lfoPhase = random.nextDouble();
        // Slow is 1 for ticks and standstill and 0 at MYSTERY_KMH or above. At 30 km/h it is 0.5,
        // giving 4.5 Hz vibrato at depth 0.0055.
        double slow = tick ? 1.0 : (1.0 - Clamp01(kmh / MYSTERY_KMH));
        double lfoHz = VIBRATO_HZ + (VIBRATO_HZ_LOW - VIBRATO_HZ) * slow;
        v.lfoStep = lfoHz / sampleRate;
        v.vibDepth = VIBRATO_DEPTH + (VIBRATO_DEPTH_LOW - VIBRATO_DEPTH) * slow;

        double curFreq = v.frequency;
        // The ratio gives a fixed 3 Hz beat at any pitch; for example, 320 Hz pairs with 323 Hz.
        v.detune = 1.0 + DETUNE_BEAT_HZ / curFreq;
        double detK = 1.0 - crowd * CROWD_DETUNE_CUT;
        // Scales with slow, so fast pings use a single plain oscillator.
        v.detGain = (float) (DETUNE_GAIN * slow * detK);
        v.norm = 1f / (1f + 0.5f * v.detGain);
        // Swell time constant is SWELL_S * slow plus 2 ms: about 32 ms when slow and 2 ms when
        // fast.
        v.swellK = (float) (1.0 - Math.exp(-1.0 / ((SWELL_S * slow + 0.002) * sampleRate)));

        float extra = (float) (SEND_LOW_EXTRA * slow);
        // Slow pings get more reverb, capped at 1, and crowding trims the send by up to 10%.
        v.send = (1f - crowd * CROWD_SEND_CUT) * Math.min(1f, v.send + extra);

        // Equal-power stereo pan from the azimuth.
        double pan = (Double.isNaN(azRad) ? 0.0 : Math.sin(azRad));
        // The sine of the azimuth maps -1..1 to 0..pi/2 for an equal-power pan. Centre gives each
        // side exactly gain, and 90 degrees sends gain * sqrt(2) to the right only. Front and back
        // both map to centre.
        double theta = (pan + 1.0) * Math.PI / 4.0;
        v.gainL = (float) (v.gain * Math.cos(theta) * Math.sqrt(2.0));
        v.gainR = (float) (v.gain * Math.sin(theta) * Math.sqrt(2.0));

        synchronized (lock) {
            // A tick renders 26460 / 3 = 8820 frames at 44.1 kHz.
            int renderFrames = envelope.length / v.speedup;
            v.endFrame = v.startFrame + renderFrames;
            pending.add(v);
            // The thread starts on demand; Run clears the field when it exits, so a later ping
            // starts a fresh one.
            if (thread == null) {
                thread = new Thread(this::Run, "SonarSound");
                thread.setDaemon(true);
                thread.start();
            }
            // Wakes Run if it is waiting for pending voices.
            lock.notifyAll();
        }

        return new int[]{baseMs, 0};
    }

    /** Table sine of a phase given in cycles, with linear interpolation. */
    private static float Sin(double t) {
        // Wrapping keeps pos below the table size, so i + 1 lands at most on the extra entry.
        double wrapped = t - Math.floor(t);
        double pos = wrapped * SIN_TABLE_SIZE;
        int i = (int) pos;
        float frac = (float) (pos - i);
        float a = SIN_TABLE[i];
        float b = SIN_TABLE[i + 1];
        return a + (b - a) * frac;
    }

    /**
     * Fills one block of interleaved stereo; it runs only on the render thread, outside the lock.
     */
    private void Render(float[] lr) {
        Arrays.fill(lr, 0f);
        Arrays.fill(reverbInput, 0f);

        int envLen = envelope.length;

        int liveVoices = 0;
        // Counts voices that start before the end of this block, including ones in their silent
        // tail. Four live voices give a target gain of 0.5.
        for (Voice vv : activeVoices) if (vv.age + BLOCK_FRAMES > vv.startFrame) liveVoices++;
        int nLive = Math.max(1, liveVoices);
        float targetGain = (float) (1.0 / Math.sqrt(nLive));

        // Walks backwards so removing a finished voice by index skips nothing.
        for (int vi = activeVoices.size() - 1; vi >= 0; vi--) {
            Voice v = activeVoices.get(vi);
            double baseStep = v.frequency / sampleRate;

            for (int f = 0; f < BLOCK_FRAMES; f++) {
                int localIdx = v.age + f - v.startFrame;
                // Before its start frame a voice contributes nothing and its phases stay still.
                if (localIdx < 0) continue;

                v.lfoPhase += v.lfoStep;
                double vib = 1.0 + v.vibDepth * Sin(v.lfoPhase);
                v.swell += (1f - v.swell) * v.swellK;

                float s;
                int env = localIdx * v.speedup;
                if (env < envLen) {
                    double pInc = baseStep * vib * chirp[env];
                    v.phase += pInc;
                    v.phase2 += pInc * v.detune;
                    float e = envelope[env] * v.swell * v.norm;
                    s = (Sin(v.phase) + v.detGain * Sin(v.phase2)) * e;
                } else {
                    s = 0f;
                }

                lr[2 * f] += s * v.gainL;
                lr[2 * f + 1] += s * v.gainR;
                // The reverb receives a mono mix using the unpanned gain.
                reverbInput[f] += s * v.gain * v.send;
            }

            v.age += BLOCK_FRAMES;
            // Age advances a whole block, so a voice may run up to one block past endFrame.
            if (v.age >= v.endFrame) activeVoices.remove(vi);
        }

        for (int f = 0; f < BLOCK_FRAMES; f++) {
            // Reverb input is also scaled by mixGain, so the reverb level tracks the voice count
            // too.
            mixGain += (targetGain - mixGain) * mixGainK;
            lr[2 * f] *= mixGain;
            lr[2 * f + 1] *= mixGain;

            float in = reverbInput[f] * mixGain * REVERB_INPUT;
            // The same mono input feeds both reverbs; their different line lengths make the two
            // channels differ.
            lr[2 * f] += WET * reverbL.Process(in);
            lr[2 * f + 1] += WET * reverbR.Process(in);
        }

        // Soft clipper (rational tanh approximation) on the master output.
        for (int i = 0; i < lr.length; i++) {
            float x = lr[i] * MASTER;
            // The curve x(27 + x^2)/(27 + 9x^2) reaches exactly 1 at x = 3, so clamping there
            // joins it smoothly. For example, x = 1 gives 0.78.
            if (x > 3f) x = 3f; else if (x < -3f) x = -3f;
            lr[i] = x * (27f + x * x) / (27f + 9f * x * x);
        }
    }

    /**
     * Loops forever rendering and writing blocks. It waits on the lock when idle and ends only on
     * interruption or an error.
     */
    private void Run() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Exception ignored) {}

        float[] lr = new float[BLOCK_FRAMES * 2];
        boolean started = false;
        long idleSince = 0;

        try {
            while (true) {
                synchronized (lock) {
                    // With nothing to play, a started track keeps getting blocks so the reverb
                    // tail rings out. Only after IDLE_PAUSE_MS does it pause, flush and clear the
                    // reverbs, and then the thread sleeps.
                    if (pending.isEmpty() && activeVoices.isEmpty()) {
                        if (started && System.currentTimeMillis() - idleSince > IDLE_PAUSE_MS) {
                            track.pause();
                            track.flush();
                            reverbL.Clear();
                            reverbR.Clear();
                            started = false;
                        }
                        if (!started) {
                            while (pending.isEmpty()) lock.wait();
                        }
                    }
                    // New voices reset the idle timer and are trimmed to MAX_VOICES.
                    if (!pending.isEmpty()) {
                        activeVoices.addAll(pending);
                        pending.clear();
                        LimitVoices();
                        idleSince = 0;
                    }
                }

                AudioTrack t = track;
                // The track is created on the render thread the first time a block is ready.
                if (t == null) t = track = CreateTrack();
                if (!started) { t.play(); started = true; }

                boolean wasEmpty = activeVoices.isEmpty();
                Render(lr);
                // Marks the moment the last voice finished, which starts the idle timer.
                if (!wasEmpty && activeVoices.isEmpty()) idleSince = System.currentTimeMillis();

                // A blocking write paces this loop to the playback rate.
                t.write(lr, 0, lr.length, AudioTrack.WRITE_BLOCKING);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        } finally {
            // Releases the track and resets state so the next ping starts a new thread and track;
            // pending voices stay queued.
            synchronized (lock) {
                if (track != null) {
                    try { track.release(); } catch (Exception ignored) {}
                    track = null;
                }
                activeVoices.clear();
                reverbL.Clear();
                reverbR.Clear();
                thread = null;
            }
        }
    }

    /** Drops the quietest voices until at most MAX_VOICES remain. */
    private void LimitVoices() {
        // Removes the first voice with the lowest gain, so among equal gains the earliest added is
        // dropped.
        while (activeVoices.size() > MAX_VOICES) {
            int s = 0;
            for (int i = 1; i < activeVoices.size(); i++)
                if (activeVoices.get(i).gain < activeVoices.get(s).gain) s = i;
            activeVoices.remove(s);
        }
    }

    private AudioTrack CreateTrack() {
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        AudioFormat fmt = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build();
        int min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
        // BLOCK_FRAMES * 8 bytes is one block of stereo floats, so the buffer is at least two
        // blocks. For example, a 3000-byte minimum becomes 8192 bytes.
        int buf = Math.max(min, BLOCK_FRAMES * 8) * 2;
        // From API 26 the builder path is used and passed through
        // AudioTrackBuilderCompat.configure before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return AudioTrackBuilderCompat.configure(new AudioTrack.Builder()
                    .setAudioAttributes(attr)
                    .setAudioFormat(fmt)
                    .setBufferSizeInBytes(buf)
                    .setTransferMode(AudioTrack.MODE_STREAM))
                    .build();
        }
        return new AudioTrack(attr, fmt, buf, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }
}
