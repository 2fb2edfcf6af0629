package com.dratatro.dragonforce.ptt;

import java.util.ArrayList;
import java.util.List;

/**
 * The playback queue between the producer (incoming voice audio) and the consumer ({@link PlaybackEngine}'s drive
 * loop). It owns no timing or I/O: it tracks where the consumer is in the message sequence and what the producer has
 * delivered, and decides play vs. catch-up speed.
 *
 * Lifecycle
 * A message's chunks are retained until the consumer has passed them ({@link #trim()}), which is what makes
 * {@link #replayLastMessage()} possible.
 *
 * Consumer cursor and speed
 * The cursor points at "the next step to deliver". Catch-up (1.5x) only applies while a replay is active and at least
 * one later message is queued behind the cursor; it is cleared once the consumer catches up or the replay is
 * cancelled. Otherwise playback runs at normal speed.
 */
public class PlaybackBuffer {

    /**
     * poll yields MESSAGE_START, then one or more CHUNKs, then MESSAGE_END for each message with
     * audio, and IDLE when nothing can be delivered yet. A completed message with zero chunks
     * yields no steps at all.
     */
    public enum StepType { IDLE, MESSAGE_START, CHUNK, MESSAGE_END }

    /** One unit of consumer work. */
    public static final class Step {
        public final StepType type;
        /** The message this step belongs to (for MESSAGE_START/CHUNK/MESSAGE_END); null for IDLE. */
        public final VoiceMessage message;
        /** PCM to write for a CHUNK; null otherwise. */
        public final short[] pcm;

        Step(StepType type, VoiceMessage message, short[] pcm) {
            this.type = type;
            this.message = message;
            this.pcm = pcm;
        }
    }

    /** "Nothing to deliver" — the consumer should wait for more audio. */
    private static final Step IDLE_STEP = new Step(StepType.IDLE, null, null);

    /**
     * Oldest message first; the last entry is the producer's live message. Entries before
     * cursorMsg are dropped by trim(), except that one message is always kept for replay.
     */
    private final List<VoiceMessage> messages = new ArrayList<>();
    /** Index of the message the consumer is currently on. */
    private int cursorMsg = 0;
    /** Chunks already delivered within cursorMsg. */
    private int cursorChunk = 0;
    /** Whether MESSAGE_START has been delivered for messages[cursorMsg]. */
    private boolean entered = false;
    /** Set while a replay is active; cleared once the consumer catches up or the replay is cancelled. */
    private boolean replaying = false;
    /** Current catch-up state. */
    private boolean catchUp = false;
    /** A message cut off by cancelReplay, delivered as the next poll's MESSAGE_END. */
    private VoiceMessage cutOffEnd = null;

    /**
     * Counted in PCM samples (short values), not chunks or bytes.
     */
    private final long capSamples;

    public PlaybackBuffer(long capSamples) {
        this.capSamples = capSamples;
    }

    // ---- producer side ----------------------------------------------------------------------------------------

    /** A new message starts. It is appended even if the previous one is still open. */
    public synchronized void beginMessage(String broadcaster, String channel) {
        // A message added behind an active replay's cursor is what engages catch-up.
        messages.add(new VoiceMessage(broadcaster, channel));
        updateCatchUp();
    }

    /** PCM chunk for the current message. @return number of messages dropped by the backlog cap (0 on common path). */
    public synchronized int appendPcm(short[] pcm) {
        if (messages.isEmpty()) return 0; // chunk before any message — ignore
        VoiceMessage current = messages.get(messages.size() - 1);
        // A chunk arriving after endMessage is dropped until a new beginMessage opens another
        // message.
        if (current.isComplete()) return 0; // chunk after end — ignore (not a new message)
        current.append(pcm);
        // The cap is only checked here, because beginMessage and endMessage add no samples.
        return enforceCap();
    }

    /** End of the current message — mark it complete (retained for possible replay). */
    public synchronized void endMessage() {
        if (messages.isEmpty()) return;
        // Without a new beginMessage, a repeated call re-marks the already-complete last message,
        // which changes nothing.
        messages.get(messages.size() - 1).markComplete();
    }

    // ---- replay commands --------------------------------------------------------------------------------------

    /**
     * Begin replay of the most recent buffered message. Starts the replay at the top of that message; the consumer then
     * drains forward to the producer's live position. Inert (returns false) if there is no message with content, or if
     * a replay is already active — so a second tap cannot reset the cursor.
     */
    public synchronized boolean replayLastMessage() {
        if (replaying) return false;
        if (messages.isEmpty()) return false;
        VoiceMessage last = messages.get(messages.size() - 1);
        // poll() skips a chunkless message without a MESSAGE_START, so a replay of it would play
        // nothing.
        if (last.chunkCount() == 0) return false; // no audio buffered for the last message
        // The last message is still here after it has played, because trim() never removes the
        // final entry.
        cursorMsg = messages.size() - 1;
        cursorChunk = 0;
        // Clearing entered makes poll() emit a fresh MESSAGE_START before replaying from chunk 0.
        entered = false;
        replaying = true;
        // The cursor is on the last message, so nothing is queued behind it yet and this sets
        // nothing. Catch-up engages when beginMessage adds a newer message.
        updateCatchUp();
        return true;
    }

    /**
     * Cancel an active replay. Snaps the cursor to the producer's <em>live position</em>: if the last message is still
     * producing the cursor stays on it so later chunks play after the cut; once it is complete the cursor jumps past it.
     *
     * @return the message that was cut off, or {@code null} if there was no active replay or no message had started.
     */
    public synchronized VoiceMessage cancelReplay() {
        if (!replaying) return null;
        // A stop is reported only if MESSAGE_START was delivered, so the listener never gets a
        // Stopped without a Started.
        VoiceMessage cutOff = entered ? messages.get(cursorMsg) : null;
        // The list is non-empty here: a replay needs a message to start, and neither trim() nor
        // enforceCap() removes the last entry.
        VoiceMessage liveHead = messages.get(messages.size() - 1);
        if (liveHead.isComplete()) {
            // The last message is finished: park past the end.
            cursorMsg = messages.size();
            cursorChunk = 0;
        } else {
            // The last message is still producing: park on its current end so later chunks play.
            cursorMsg = messages.size() - 1;
            // Chunks already buffered are skipped. Because entered is cleared, poll() emits a new
            // MESSAGE_START for this message and then plays only chunks appended after the cut.
            cursorChunk = liveHead.chunkCount();
        }
        entered = false;
        replaying = false;
        // Cleared explicitly, because updateCatchUp() only ever sets it.
        catchUp = false;
        trim();
        if (cutOff != null) cutOffEnd = cutOff;
        return cutOff;
    }

    // ---- consumer side (drive loop) -------------------------------------------------------------------------

    /** Advance by one step. Returns IDLE if there is nothing to deliver yet. */
    public synchronized Step poll() {
        if (cutOffEnd != null) {
            Step end = new Step(StepType.MESSAGE_END, cutOffEnd, null);
            cutOffEnd = null;
            return end;
        }
        // The loop repeats only to skip empty completed messages; every other branch returns.
        while (cursorMsg < messages.size()) {
            VoiceMessage message = messages.get(cursorMsg);

            if (!entered) {
                if (message.chunkCount() > 0) {
                    // A message is entered only once it has audio, so each MESSAGE_START is
                    // followed by at least one CHUNK.
                    entered = true;
                    return new Step(StepType.MESSAGE_START, message, null);
                }
                // No audio buffered for this message.
                if (message.isComplete()) {
                    // Nothing to play for a completed message — skip it without a MESSAGE_START.
                    advanceCursor();
                    continue;
                }
                // A message is open but hasn't produced audio yet: wait for content before starting it.
                return IDLE_STEP;
            }

            if (cursorChunk < message.chunkCount()) {
                short[] pcm = message.chunkAt(cursorChunk);
                cursorChunk++;
                return new Step(StepType.CHUNK, message, pcm);
            }

            if (message.isComplete()) {
                // The step keeps its own reference to the message, so trim() removing it from the
                // list does not affect the MESSAGE_END delivered here.
                advanceCursor();
                updateCatchUp();
                return new Step(StepType.MESSAGE_END, message, null);
            }

            // Caught up to a still-live message: wait for more audio.
            replaying = false;
            catchUp = false;
            return IDLE_STEP;
        }

        // Drained everything buffered: caught up.
        replaying = false;
        catchUp = false;
        return IDLE_STEP;
    }

    /** Speed the consumer should currently run at: 1.5x while catching up a replay, else 1.0x. */
    public synchronized float currentSpeed() {
        return catchUp ? 1.5f : 1.0f;
    }

    // ---- internals -------------------------------------------------------------------------------------------

    /** Move past the current message and reclaim what lies before the cursor. */
    private void advanceCursor() {
        cursorMsg++;
        cursorChunk = 0;
        entered = false;
        trim();
    }

    /**
     * Drop messages before {@code cursorMsg}, but always keep at least one message so the most recent one stays
     * replayable.
     */
    private void trim() {
        // Example: cursorMsg 2, size 3 → two removals, leaving cursorMsg 0 and one message. With
        // cursorMsg 1 and size 1 nothing is removed.
        while (cursorMsg > 0 && messages.size() > 1) {
            messages.remove(0);
            cursorMsg--;
        }
    }

    /**
     * Engage catch-up while replaying with at least one message queued after the cursor. This only sets it;
     * {@link #poll()} and {@link #cancelReplay()} clear it.
     */
    private void updateCatchUp() {
        // Counts the messages after the cursor. Example: size 3, cursor 1 → 1, so catch-up
        // engages.
        if (replaying && (messages.size() - 1 - cursorMsg) >= 1) {
            catchUp = true;
        }
    }

    /**
     * Enforce the backlog cap: while queued-but-unplayed audio exceeds {@link #capSamples}, drop the message right
     * after the cursor, as long as more than two messages remain from the cursor onward.
     *
     * @return number of messages dropped (0 on the common path, where nothing is over the cap).
     */
    private int enforceCap() {
        // Total queued-unplayed samples: everything from the cursor onward (the in-flight message counts only its
        // not-yet-played tail).
        long queued = 0;
        for (int i = cursorMsg; i < messages.size(); i++) {
            // Only the current message's undelivered chunks count, and only once it has been
            // entered. Otherwise the whole message is queued.
            int from = (i == cursorMsg && entered) ? cursorChunk : 0;
            queued += messages.get(i).sampleCountFrom(from);
        }
        int dropped = 0;
        // The condition keeps the cursor's message and the last (live) message; only messages in
        // between are dropped. Example: cursor 0, size 4 → drops index 1 twice and stops at size
        // 2.
        while (queued > capSamples && (messages.size() - cursorMsg) > 2) {
            VoiceMessage removed = messages.remove(cursorMsg + 1);
            // The removed message lies after the cursor and was never entered, so its whole sample
            // count was included in queued.
            queued -= removed.sampleCount();
            dropped++;
        }
        return dropped;
    }
}
