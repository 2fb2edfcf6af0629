package com.dratatro.dragonforce.ptt;

import android.util.Log;

/**
 * Streams buffered voice audio to an {@link AudioSink}, honoring playback speed and the replay controls:
 * • The producer feeds messages into a {@link PlaybackBuffer} without blocking on the consumer.
 * • The consumer is a single drive loop that pulls from the buffer and writes PCM chunk-by-chunk, relaying each
 *   message's MESSAGE_START / MESSAGE_END to the {@link Listener}.
 * • A replay can run at 1.5x while it catches up; {@link #cancelReplay()} cancels a replay.
 */
public class PlaybackEngine {
    private static final String TAG = "PlaybackEngine";
    private final PlaybackBuffer buffer;
    private final AudioSink sink;
    private final Listener listener;

    /**
     * Fields are assigned before start(), so the drive thread sees them initialized.
     */
    private final Thread thread;
    private final Object signal = new Object();
    /**
     * Volatile because shutdown() writes it from another thread while the drive loop reads it.
     */
    private volatile boolean running = true;

    /** Last speed applied to the sink; the drive loop only calls {@link AudioSink#setSpeed} on a change. */
    private float appliedSpeed = 1.0f;

    /** Seam over the audio output. */
    public interface AudioSink {
        /** Start the output if not already playing (called before relaying a message). */
        void ensureStarted();

        /** Quiesce the output after a message ends. */
        void idle();

        /** Set the playback speed; {@code 1.0f} = normal. */
        void setSpeed(float speed);

        /** Write one PCM chunk. */
        void write(short[] pcm);

        void release();
    }

    /** Callbacks so {@code Started}/{@code Stopped} line up with when each message actually plays. */
    public interface Listener {
        /** Playback of {@code message} is about to begin (before its audio is written). */
        void onMessagePlaybackStarted(VoiceMessage message);

        /** Playback of {@code message} has finished or was cut off. */
        void onMessagePlaybackStopped(VoiceMessage message);
    }

    public PlaybackEngine(PlaybackBuffer buffer, AudioSink sink, Listener listener) {
        this.buffer = buffer;
        this.sink = sink;
        this.listener = listener;
        // The drive loop starts polling immediately, before the constructor returns.
        this.thread = new Thread(this::loop, "PTTPlayback");
        this.thread.start();
    }

    // ---- producer API ---------------------------------------------------------------------------------------

    public void beginMessage(String broadcaster, String channel) {
        buffer.beginMessage(broadcaster, channel);
        wake();
    }

    public void appendPcm(short[] pcm) {
        int dropped = buffer.appendPcm(pcm);
        if (dropped > 0) {
            Log.w(TAG, "Backlog over cap: dropped " + dropped + " queued message(s)");
        }
        // Every producer call wakes the loop so it does not sit out the 250 ms wait.
        wake();
    }

    public void endMessage() {
        buffer.endMessage();
        wake();
    }

    // ---- replay controls --------------------------------------------------------------------------------------

    /** Replay the last buffered message. Inert if nothing is buffered or a replay is already active. */
    public void replayLastMessage() {
        if (buffer.replayLastMessage()) {
            wake();
        } else {
            Log.d(TAG, "replayLastMessage ignored (nothing buffered or already replaying)");
        }
    }

    /** Cancel an active replay, reporting the cut-off message as stopped. */
    public void cancelReplay() {
        // The buffer hands the cut-off message to the drive loop as its next MESSAGE_END, so
        // onMessagePlaybackStopped fires on the drive thread, in order with the other steps.
        VoiceMessage cutOff = buffer.cancelReplay();
        if (cutOff != null) {
            wake();
        }
    }

    public void shutdown() {
        // running is cleared before the wake, so the loop's check under the signal lock sees it.
        running = false;
        wake();
        try {
            // Waits at most 1 s. The sink is released afterwards whether or not the thread has
            // exited.
            thread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still observe it.
            Thread.currentThread().interrupt();
        }
        sink.release();
    }

    // ---- drive loop -------------------------------------------------------------------------------------------

    private void wake() {
        // notifyAll requires holding the monitor of signal.
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    private void loop() {
        while (running) {
            PlaybackBuffer.Step step = buffer.poll();
            try {
                switch (step.type) {
                    case IDLE:
                        synchronized (signal) {
                            // Checking running under the same lock shutdown() notifies on means a
                            // shutdown wake cannot slip in between this check and wait().
                            if (!running) return;
                            try {
                                // The timeout makes the loop re-poll at least every 250 ms even
                                // without a wake.
                                signal.wait(250);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                        break;
                    case MESSAGE_START:
                        // The output is started and the speed applied before the listener hears
                        // Started, matching "before its audio is written".
                        sink.ensureStarted();
                        applySpeed();
                        notifyStarted(step.message);
                        break;
                    case CHUNK:
                        // Speed is re-checked per chunk, so a catch-up change takes effect at the
                        // next chunk mid-message.
                        applySpeed();
                        sink.write(step.pcm);
                        break;
                    case MESSAGE_END:
                        sink.idle();
                        notifyStopped(step.message);
                        break;
                }
            } catch (Exception e) {
                // Never let a bad step or sink failure kill the loop.
                Log.e(TAG, "Playback step failed", e);
            }
        }
    }

    /** Apply the buffer's speed to the sink only when it changed. */
    private void applySpeed() {
        float target = buffer.currentSpeed();
        // Exact float comparison works because the only values are the constants 1.0f and 1.5f.
        if (target != appliedSpeed) {
            sink.setSpeed(target);
            appliedSpeed = target;
        }
    }

    private void notifyStarted(VoiceMessage message) {
        // Listener exceptions are logged so they cannot abort the step or the cancel caller.
        try {
            listener.onMessagePlaybackStarted(message);
        } catch (Exception e) {
            Log.e(TAG, "onMessagePlaybackStarted failed", e);
        }
    }

    private void notifyStopped(VoiceMessage message) {
        try {
            listener.onMessagePlaybackStopped(message);
        } catch (Exception e) {
            Log.e(TAG, "onMessagePlaybackStopped failed", e);
        }
    }
}
