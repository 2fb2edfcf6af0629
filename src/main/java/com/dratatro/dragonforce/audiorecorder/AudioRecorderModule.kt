/*
 * Records microphone audio to an AAC file in the app cache for JavaScript, with optional level
 * metering. startRecording creates a temporary .m4a file and a configured MediaRecorder, then
 * stores the recorder, file and flags as shared state that the stop, pause, resume and terminate
 * calls read. While metering is on, a runnable on the main looper samples the recorder's maximum
 * amplitude about every 80 ms and emits it as an AudioRecorderMeter event. stopRecording renames
 * the temporary file to the requested name and resolves its path and size, while safeRelease is
 * the common teardown that stops metering, frees the recorder and forgets the file.
 */
package com.dratatro.dragonforce.audiorecorder

import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import kotlin.math.log10

class AudioRecorderModule(
  private val reactCtx: ReactApplicationContext
) : ReactContextBaseJavaModule(reactCtx) {

  private var recorder: MediaRecorder? = null
  /**
   * True only between a successful start and a stop or release; pausing leaves it true so that
   * resume can still find the recorder.
   */
  private var isRecording = false
  private var outputFile: File? = null

  private var meterRunnable: Runnable? = null
  /**
   * Remembers the meter flag from startRecording so that resume can restart the metering that
   * pause stopped.
   */
  private var meterEnabled = false
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun getName(): String = "AudioRecorderModule"

  private fun emit(eventName: String, params: WritableMap) {
    reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  private fun startMeterTimer() {
    // Cancels any earlier meter loop so that only one runs at a time.
    stopMeterTimer()
    meterRunnable = object : Runnable {
      override fun run() {
        val r = recorder
        // Ends the loop without rescheduling once the recorder is gone or recording has stopped.
        if (r == null || !isRecording) return
        var amp = 0
        try { amp = r.maxAmplitude } catch (_: Exception) { amp = 0 }
        // Amplitude to dBFS; silence maps to -160
        val db = if (amp <= 0) -160.0 else 20.0 * log10(amp / 32767.0)

        val payload = Arguments.createMap().apply {
          // Both fields carry the same single-sample value: amp 3277 gives 20*log10(0.1) = -20 dB,
          // and amp 32767 gives 0 dB.
          putDouble("average", db)
          putDouble("peak", db)
        }
        emit("AudioRecorderMeter", payload)
        mainHandler.postDelayed(this, 80L)
      }
    }
    mainHandler.post(meterRunnable!!)
  }

  private fun stopMeterTimer() {
    meterRunnable?.let { mainHandler.removeCallbacks(it) }
    meterRunnable = null
  }

  /**
   * These methods exist so that JS event-emitter subscribe and unsubscribe calls have a native
   * target; they do nothing.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun startRecording(meter: Boolean, promise: Promise) {
    try {
      // Drops any previous recorder and forgets its file, without deleting it, before a new
      // recording starts.
      safeRelease()

      val dir = reactCtx.cacheDir
      if (!dir.exists()) dir.mkdirs()
      val file = File.createTempFile("recording_", ".m4a", dir)

      // The context-taking constructor exists from API 31 (S); older versions use the no-argument
      // one.
      val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        MediaRecorder(reactCtx) else MediaRecorder()

      // MediaRecorder needs this order: source, then format, then encoder and its settings, then
      // output, all before prepare and start.
      mr.setAudioSource(MediaRecorder.AudioSource.MIC)
      mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      mr.setAudioEncodingBitRate(128_000)
      mr.setAudioSamplingRate(44_100)
      mr.setOutputFile(file.absolutePath)

      mr.prepare()
      mr.start()

      // State is stored only after start succeeds; on failure the catch releases and rejects
      // instead.
      recorder = mr
      outputFile = file
      isRecording = true
      meterEnabled = meter

      if (meter) startMeterTimer()
      promise.resolve(true)
    } catch (e: Exception) {
      safeRelease()
      promise.reject("ERR_START", e.localizedMessage, e)
    }
  }

  @ReactMethod
  fun stopRecording(name: String, promise: Promise) {
    val tmp = outputFile
    val r = recorder
    // When nothing is recording, the call resolves null rather than rejecting.
    if (r == null || tmp == null) {
      safeRelease()
      promise.resolve(null)
      return
    }

    try {
      stopMeterTimer()
      // Each teardown step is guarded on its own, so a stop that throws, as MediaRecorder's stop
      // does when no data was captured, still lets reset and release run.
      try { r.stop() } catch (_: Exception) {}
      try { r.reset() } catch (_: Exception) {}
      try { r.release() } catch (_: Exception) {}

      recorder = null
      isRecording = false

      // An empty name discards the recording and rejects.
      if (name.isEmpty()) {
        tmp.delete()
        promise.reject("ERR_STOP", "Missing 'name'")
        return
      }

      // A name "memo" becomes memo.m4a beside the temporary file, while "memo.m4a" is used
      // unchanged.
      val base = if (name.endsWith(".m4a")) name else "$name.m4a"
      val target = File(tmp.parentFile, base)

      // An existing file with the target name is replaced; if the rename fails, the content is
      // copied and the temporary file deleted.
      if (target.absolutePath != tmp.absolutePath) {
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
          tmp.copyTo(target, overwrite = true)
          tmp.delete()
        }
      }

      val size = if (target.exists()) target.length() else 0L

      val out = Arguments.createMap().apply {
        putString("uri", target.absolutePath)
        putDouble("size", size.toDouble())
        putString("type", "audio/m4a")
      }
      promise.resolve(out)
    } catch (e: Exception) {
      safeRelease()
      promise.reject("ERR_STOP", e.localizedMessage, e)
    } finally {
      // Runs after both return paths inside the try, so the module ends with no recorder, no file
      // and metering off.
      recorder = null
      isRecording = false
      outputFile = null
      meterEnabled = false
    }
  }

  @ReactMethod
  fun pauseRecording(promise: Promise) {
    try {
      val r = recorder
      // Pausing stops the meter loop but keeps isRecording true so that resume and stop still
      // work; failures resolve false instead of rejecting.
      if (r != null && isRecording) {
        r.pause()
        stopMeterTimer()
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun resumeRecording(promise: Promise) {
    try {
      val r = recorder
      if (r != null && isRecording) {
        r.resume()
        if (meterEnabled) startMeterTimer()
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun terminate(promise: Promise) {
    // Read before safeRelease(), which clears outputFile
    val f = outputFile
    safeRelease()
    var deleted = false
    // Resolves true only if a pending temporary file existed and was deleted, and false when no
    // recording was pending.
    if (f != null && f.exists()) deleted = f.delete()
    outputFile = null
    promise.resolve(deleted)
  }

  /**
   * Shared teardown for start, stop and terminate; it swallows recorder errors and leaves the
   * output file on disk.
   */
  private fun safeRelease() {
    stopMeterTimer()
    meterEnabled = false
    try { recorder?.stop() } catch (_: Exception) {}
    try { recorder?.reset() } catch (_: Exception) {}
    try { recorder?.release() } catch (_: Exception) {}
    recorder = null
    isRecording = false
    outputFile = null
  }
}
