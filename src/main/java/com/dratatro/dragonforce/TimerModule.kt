/*
 * Runs named repeating and one-shot timers on a dedicated background handler thread and reports
 * each firing to JavaScript as a device event carrying the timer name. Each start call ensures the
 * thread exists, cancels any timer already registered under that name, stores the new runnable in
 * a concurrent map and posts it. The map entry is what keeps a repeating timer alive, since the
 * runnable reschedules itself only while it is still the registered one. Every firing holds a
 * partial wake lock around the emit, and invalidation cancels all timers, quits the thread and
 * releases the lock.
 */
package com.dratatro.dragonforce

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap

class TimerModule(private val mReactContext: ReactApplicationContext) : ReactContextBaseJavaModule(mReactContext) {

    companion object {
        private const val TAG = "TimerModule"
        private const val EVENT_NAME = "nativeTimerEvent"
        /**
         * Upper bound on how long a single firing can hold the wake lock if its release is never
         * reached.
         */
        private const val WAKELOCK_TIMEOUT_MS = 5000L
    }

    private var mHandlerThread: HandlerThread? = null
    private var mHandler: Handler? = null
    /**
     * Maps each name to its currently registered runnable; it is concurrent because the handler
     * thread removes entries while JS-driven calls add and remove them from another thread.
     */
    private val mTimers: MutableMap<String, Runnable> = ConcurrentHashMap()
    /**
     * Created lazily on the first firing and shared by all timers; it is not reference counted, so
     * one release drops it however many acquires came before.
     */
    private var mWakeLock: PowerManager.WakeLock? = null

    override fun getName(): String = TAG

    @ReactMethod
    fun startTimerForEvent(name: String, intervalMs: Int, promise: Promise) {
        Log.d(TAG, "Started timer: $name interval: ${intervalMs}ms")
        ensureHandler()
        // Starting a name that already exists cancels the old timer first, so at most one timer
        // per name is registered.
        stopTimerInternal(name)
        // The first firing also waits one full interval, so with intervalMs 1000 events arrive at
        // about 1 s, 2 s and 3 s after the call.
        val delay = intervalMs.toLong()
        val runnable = object : Runnable {
            override fun run() {
                try {
                    acquireWakeLock()
                    emitEvent(name)
                } finally {
                    releaseWakeLock()
                }
                // Reschedule only while this runnable is still the one registered under the name
                if (mTimers[name] === this) {
                    // A stop or restart during the emit removes or replaces it before this check,
                    // which ends the loop. removeCallbacks alone cannot cancel a run that is
                    // already executing.
                    mHandler!!.postDelayed(this, delay)
                }
            }
        }
        // Registered before posting so the runnable's identity check succeeds on its first run.
        mTimers[name] = runnable
        mHandler!!.postDelayed(runnable, delay)
        promise.resolve(null)
    }

    @ReactMethod
    fun stopTimerForEvent(name: String, promise: Promise) {
        Log.d(TAG, "Stopped timer: $name")
        stopTimerInternal(name)
        promise.resolve(null)
    }

    @ReactMethod
    fun scheduleOneShotEvent(name: String, delayMs: Int, promise: Promise) {
        Log.d(TAG, "Scheduled one-shot timer: $name delay: ${delayMs}ms")
        ensureHandler()
        stopTimerInternal(name)
        val runnable = object : Runnable {
            override fun run() {
                try {
                    acquireWakeLock()
                    emitEvent(name)
                } finally {
                    releaseWakeLock()
                }
                // Only its own entry: a newer timer registered under the name during the emit stays.
                mTimers.remove(name, this)
            }
        }
        mTimers[name] = runnable
        mHandler!!.postDelayed(runnable, delayMs.toLong())
        promise.resolve(null)
    }

    @Synchronized
    private fun ensureHandler() {
        // A new thread is created if none was started yet or if the previous one has died or been
        // quit.
        if (mHandlerThread == null || !mHandlerThread!!.isAlive) {
            mHandlerThread = HandlerThread("TimerModuleThread")
            mHandlerThread!!.start()
            mHandler = Handler(mHandlerThread!!.looper)
        }
    }

    /**
     * Removes the map entry and any pending post; a runnable that is already running then sees its
     * entry gone and does not reschedule.
     */
    private fun stopTimerInternal(name: String) {
        val runnable = mTimers.remove(name)
        if (runnable != null && mHandler != null) {
            mHandler!!.removeCallbacks(runnable)
        }
    }

    // React Native calls this when the context is torn down or reloaded.
    override fun invalidate() {
        stopAllTimers()
        super.invalidate()
    }

    private fun stopAllTimers() {
        // A ConcurrentHashMap tolerates removal while its keys are iterated; the clear afterward
        // drops any entry added during the loop.
        for (key in mTimers.keys) {
            stopTimerInternal(key)
        }
        mTimers.clear()
        if (mHandlerThread != null) {
            // quitSafely lets messages that are already due run before the looper stops; nulling
            // the fields makes the next start create a fresh thread.
            mHandlerThread!!.quitSafely()
            mHandlerThread = null
            mHandler = null
        }
        if (mWakeLock != null && mWakeLock!!.isHeld) {
            mWakeLock!!.release()
        }
    }

    private fun emitEvent(timerName: String) {
        // Firings are dropped silently when no active React instance exists to receive them.
        if (mReactContext.hasActiveReactInstance()) {
            mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, timerName)
        }
    }

    @Synchronized
    private fun acquireWakeLock() {
        if (mWakeLock == null) {
            val powerManager = mReactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            mWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "dforce:timer-module"
            )
            mWakeLock!!.setReferenceCounted(false)
        }
        // A timed acquire, so the lock lapses after 5 seconds even if releaseWakeLock is never
        // reached.
        mWakeLock!!.acquire(WAKELOCK_TIMEOUT_MS)
    }

    @Synchronized
    private fun releaseWakeLock() {
        // Checking isHeld skips the release when the timed acquire has already expired.
        if (mWakeLock != null && mWakeLock!!.isHeld) {
            mWakeLock!!.release()
        }
    }
}
