/*
 * Runs an offline text-to-speech model for Flutter over a method channel, loading an
 * OfflineVoiceModel from a voice pack on disk and returning WAV bytes. Every load, synthesis and
 * unload runs as a task on one single-thread executor, and replies are posted back to the main
 * looper. Shared atomics track cancellation, detachment, a pending unload, prepare coalescing and
 * a keep-warm deadline. After each prepare or synthesis, the main handler schedules an idle
 * unload, and memory-pressure callbacks force an earlier one. The model is freed once the engine
 * detaches and the executor has drained.
 */
package com.evridor.staycoreai.offlinetts

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class FrontDeskOfflineTtsPlugin : FlutterPlugin, MethodCallHandler, ComponentCallbacks2 {
  companion object {
    private const val TAG = "FrontDeskOfflineTts"
    private const val IDLE_UNLOAD_MS = 60_000L
    private val REQUIRED_FILES =
        listOf(
            "tts.json",
            "unicode_indexer.json",
            "duration_predictor.onnx",
            "text_encoder.onnx",
            "vector_estimator.onnx",
            "vocoder.onnx",
        )

    /**
     * True only when the child's canonical path starts with the parent path plus a separator, so
     * the parent itself does not count; callers always pass a canonical parent, which makes both
     * sides comparable.
     */
    private fun isInside(
        parent: File,
        child: File,
    ): Boolean =
        child.canonicalPath.startsWith(parent.path + File.separator)

    /**
     * Returns the model directory and the voice style file, scanning the given directories in
     * order; every directory must lie under the releases root and exist, and the first match for
     * each half wins.
     */
    private fun resolveVoicePack(
        filesDir: File,
        assetDirectories: List<String>,
        voiceId: String,
    ): Pair<File, File> {
      // Only letters, digits, underscore and hyphen are allowed, so the id cannot bring separators
      // or dots into the style file names built below.
      if (!voiceId.matches(Regex("[A-Za-z0-9_-]{1,64}"))) {
        throw OfflineVoiceModel.Failure("pack_missing")
      }
      val allowedRoot = File(filesDir, "front-desk-voice-packs/releases").canonicalFile
      var modelDir: File? = null
      var voiceStyle: File? = null
      assetDirectories.forEach { directoryPath ->
        val directory = File(directoryPath).canonicalFile
        if (!isInside(allowedRoot, directory) || !directory.isDirectory) {
          throw OfflineVoiceModel.Failure("pack_missing")
        }
        if (modelDir == null) {
          // Each directory is tried as its "onnx" subfolder first, then as itself, and it is
          // accepted only when all six required files are present there.
          val candidates = listOf(File(directory, "onnx"), directory)
          candidates.forEach { candidate ->
            if (modelDir == null && REQUIRED_FILES.all {
                  val file = File(candidate, it)
                  isInside(allowedRoot, file) && file.isFile
                }) {
              modelDir = candidate.canonicalFile
            }
          }
        }
        if (voiceStyle == null) {
          // The style file is looked up under voice_styles first, then at the directory root, and
          // it must also resolve inside the releases root.
          listOf(
              File(directory, "voice_styles/$voiceId.json"),
              File(directory, "$voiceId.json"),
          ).forEach { candidate ->
            if (voiceStyle == null && isInside(allowedRoot, candidate) && candidate.isFile) {
              voiceStyle = candidate.canonicalFile
            }
          }
        }
      }
      // If either the model or the style is missing from every directory, the pack counts as
      // missing.
      return Pair(modelDir ?: throw OfflineVoiceModel.Failure("pack_missing"), voiceStyle ?: throw OfflineVoiceModel.Failure("pack_missing"))
    }

    /**
     * Unloads on running-critical pressure, or on background and all higher trim levels.
     */
    private fun isUnloadTrimLevel(level: Int): Boolean =
        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND

  }

  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * One worker with a queue of four: at most five tasks can be in flight, and any further
   * submission throws RejectedExecutionException, which callers report as "cancelled".
   */
  private val executor =
      ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.SECONDS,
          ArrayBlockingQueue<Runnable>(4),
      )
  /**
   * Maps each running request id to its cancel flag; the cancel, release, dispose and memory paths
   * set the flags, and the running task polls them.
   */
  private val activeRequests = ConcurrentHashMap<String, AtomicBoolean>()
  private val detached = AtomicBoolean(false)
  private val unloadPending = AtomicBoolean(false)
  private val preparing = AtomicBoolean(false)
  /**
   * Keep-warm deadline in elapsedRealtime milliseconds; 0 means no keep-warm is active.
   */
  private val keepWarmUntil = AtomicLong(0)
  /**
   * One shared Runnable instance, so that removeCallbacks can cancel a scheduled idle unload.
   */
  private val unloadTask = Runnable { requestUnload() }

  /**
   * Read and written only inside executor tasks, or by the detach thread after the executor has
   * terminated.
   */
  private var model: OfflineVoiceModel? = null
  private var modelPath: String? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "com.staycore/front_desk_offline_tts")
    channel.setMethodCallHandler(this)
    context.registerComponentCallbacks(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    detached.set(true)
    channel.setMethodCallHandler(null)
    context.unregisterComponentCallbacks(this)
    mainHandler.removeCallbacks(unloadTask)
    cancelAllSynthesis()
    // Waits on a separate thread so the main thread does not block for up to two minutes; the
    // model is freed only if every queued task has finished.
    Thread {
      executor.shutdown()
      executor.awaitTermination(2, TimeUnit.MINUTES)
      if (executor.isTerminated) unloadModel()
    }.start()
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "prepare" -> handlePrepare(call, result)
      "synthesize" -> synthesize(call, result)
      "cancel" -> {
        val requestId = call.argument<String>("requestId")
        if (requestId != null) activeRequests[requestId]?.set(true)
        result.success(null)
      }
      "release" -> {
        // Cancels every active request whose id starts with the prefix, then drops keep-warm so
        // the idle unload falls back to the plain 60 s delay.
        val ownerPrefix = call.argument<String>("ownerPrefix")
        if (!ownerPrefix.isNullOrEmpty()) {
          activeRequests.forEach { (requestId, cancelled) ->
            if (requestId.startsWith(ownerPrefix)) {
              cancelled.set(true)
            }
          }
        }
        keepWarmUntil.set(0)
        if (!detached.get()) {
          scheduleDelayedUnload()
        }
        result.success(null)
      }
      "dispose" -> {
        // Unlike release, this cancels every request and queues an immediate unload rather than a
        // delayed one.
        keepWarmUntil.set(0)
        cancelAllSynthesis()
        requestUnload()
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  private fun handlePrepare(call: MethodCall, result: MethodChannel.Result) {
    val language = call.argument<String>("language")
    val voiceId = call.argument<String>("voiceId")
    val assetDirectories = call.argument<List<String>>("assetDirectories")
    // Clamped to 0..900 seconds; a missing value means no keep-warm.
    val keepWarmSeconds = (call.argument<Number>("keepWarmSeconds")?.toLong() ?: 0L).coerceIn(0L, 15 * 60L)
    if (language == null || voiceId == null || assetDirectories == null || assetDirectories.size !in 1..8) {
      result.error("synthesis_failed", null, null)
      return
    }
    if (!OfflineVoiceModel.SUPPORTED_LANGUAGES.contains(language)) {
      result.error("unsupported_language", null, null)
      return
    }
    if (detached.get()) {
      result.error("cancelled", null, null)
      return
    }
    extendKeepWarm(keepWarmSeconds)
    // While a prepare task is still queued, later prepares do not queue another task and reply at
    // once with "coalesced".
    if (!preparing.compareAndSet(false, true)) {
      result.success(mapOf("cold" to false, "loadMs" to 0L, "coalesced" to true))
      return
    }
    mainHandler.removeCallbacks(unloadTask)
    try {
      // preparing is cleared as soon as the task starts running, so a prepare that arrives during
      // loading queues a fresh task.
      executor.execute {
        preparing.set(false)
        val loadStarted = SystemClock.elapsedRealtime()
        try {
          if (detached.get()) throw OfflineVoiceModel.Failure("cancelled")
          // Only the model directory is used here, yet the call still fails with "pack_missing"
          // when the voice style file is absent.
          val modelDir = resolveVoicePack(context.filesDir, assetDirectories, voiceId).first
          val cold = loadModel(modelDir, null)
          val loadMillis = SystemClock.elapsedRealtime() - loadStarted
          Log.i(TAG, "prepare lang=$language cold=$cold loadMs=$loadMillis keepWarmS=$keepWarmSeconds availMemMb=${availableMemoryMb()}")
          mainHandler.post {
            result.success(mapOf("cold" to cold, "loadMs" to loadMillis))
          }
        } catch (error: OutOfMemoryError) {
          unloadModel()
          postError(result, "out_of_memory")
        } catch (error: LinkageError) {
          unloadModel()
          postError(result, "model_load_failed")
        } catch (error: Exception) {
          val reason = (error as? OfflineVoiceModel.Failure)?.reason ?: "model_load_failed"
          // Cancellation and a missing pack keep whatever model is loaded; any other failure
          // unloads it.
          if (reason != "cancelled" && reason != "pack_missing") unloadModel()
          postError(result, reason)
        } finally {
          // Handles an unload that was requested while this task was running.
          if (unloadPending.getAndSet(false) || detached.get()) {
            unloadModel()
          }
          mainHandler.post {
            if (!detached.get()) scheduleDelayedUnload()
          }
        }
      }
    } catch (error: RejectedExecutionException) {
      preparing.set(false)
      result.error("cancelled", null, null)
    }
  }

  private fun synthesize(call: MethodCall, result: MethodChannel.Result) {
    val requestId = call.argument<String>("requestId")
    val text = call.argument<String>("text")
    val language = call.argument<String>("language")
    val voiceId = call.argument<String>("voiceId")
    val assetDirectories = call.argument<List<String>>("assetDirectories")
    val speed = call.argument<Number>("speed")?.toFloat() ?: 1.0f
    // The step count is clamped to 2..10 whatever the caller sends.
    val nfe = (call.argument<Number>("nfe")?.toInt() ?: OfflineVoiceModel.DEFAULT_STEPS).coerceIn(2, 10)
    if (requestId.isNullOrBlank() || requestId.length > 128 ||
      text.isNullOrBlank() || text.length > 4000 || language == null || voiceId == null ||
      assetDirectories == null || assetDirectories.size !in 1..8 ||
      !speed.isFinite() || speed !in 0.5f..2.0f
    ) {
      result.error("synthesis_failed", null, null)
      return
    }
    if (!OfflineVoiceModel.SUPPORTED_LANGUAGES.contains(language)) {
      result.error("unsupported_language", null, null)
      return
    }
    val cancelled = AtomicBoolean(false)
    // Refuses a third concurrent request and any duplicate id; putIfAbsent adds the flag only if
    // the id is free.
    if (detached.get() || activeRequests.size >= 2 || activeRequests.putIfAbsent(requestId, cancelled) != null) {
      result.error("cancelled", null, null)
      return
    }
    mainHandler.removeCallbacks(unloadTask)
    val queuedAt = SystemClock.elapsedRealtime()
    try {
      executor.execute {
    // Each check throws Failure("cancelled") once this request's flag is set or the plugin is
    // detached; the model also polls it during synthesis.
    val cancelCheck = OfflineVoiceModel.CancelCheck {
      if (cancelled.get() || detached.get()) throw OfflineVoiceModel.Failure("cancelled")
    }
    try {
      val started = SystemClock.elapsedRealtime()
      cancelCheck.checkCancelled()
      val (modelDir, voiceStylePath) = resolveVoicePack(context.filesDir, assetDirectories, voiceId)
      // The call returns true only when a new model had to be loaded, which is then logged as a
      // cold start.
      val cold = loadModel(modelDir, cancelCheck)
      val loadMillis = SystemClock.elapsedRealtime() - started
      cancelCheck.checkCancelled()
      val loaded = checkNotNull(model)
      val synthesisStarted = System.nanoTime()
      val wav = loaded.synthesizeWav(text, language, voiceStylePath, speed, nfe, cancelCheck)
      val synthesisMillis = (System.nanoTime() - synthesisStarted) / 1_000_000L
      cancelCheck.checkCancelled()
      // WAV header is 44 bytes; samples are 16-bit mono
      val audioMillis = (wav.size - 44).coerceAtLeast(0) / 2 * 1000L / loaded.sampleRate
      Log.i(
        TAG,
        "lang=$language cold=$cold queueMs=${started - queuedAt} " +
          "loadMs=$loadMillis synthMs=$synthesisMillis audioMs=$audioMillis " +
          "textLen=${text.length} nfe=$nfe speed=$speed",
      )
      mainHandler.post {
        // Rechecked on the main thread, so a cancel that arrives after synthesis finishes still
        // yields "cancelled".
        if (cancelled.get() || detached.get()) {
          result.error("cancelled", null, null)
        } else {
          result.success(
              mapOf(
                  "wavBytes" to wav,
                  "sampleRate" to loaded.sampleRate,
                  "synthesisMs" to synthesisMillis,
                  "loadMs" to loadMillis,
              ),
          )
        }
      }
    } catch (error: OutOfMemoryError) {
      unloadModel()
      postError(result, "out_of_memory")
    } catch (error: LinkageError) {
      unloadModel()
      postError(result, "model_load_failed")
    } catch (error: Exception) {
      val reason = (error as? OfflineVoiceModel.Failure)?.reason ?: "synthesis_failed"
      if (reason != "cancelled" && reason != "pack_missing") unloadModel()
      postError(result, reason)
    } finally {
      if (unloadPending.getAndSet(false) || detached.get()) {
        unloadModel()
      }
      mainHandler.post {
        // The two-argument remove deletes the entry only if it still holds this call's flag.
        activeRequests.remove(requestId, cancelled)
        if (!detached.get()) scheduleDelayedUnload()
      }
    }
      }
    } catch (error: RejectedExecutionException) {
      activeRequests.remove(requestId, cancelled)
      result.error("cancelled", null, null)
    }
  }

  private fun loadModel(modelDir: File, cancelCheck: OfflineVoiceModel.CancelCheck?): Boolean {
    // The model is reused when one is loaded from the same directory; otherwise the old one is
    // freed first, so at most one model is held.
    if (model != null && modelPath == modelDir.path) return false
    unloadModel()
    checkMemory()
    cancelCheck?.checkCancelled()
    try {
      model = OfflineVoiceModel(modelDir)
      modelPath = modelDir.path
    } catch (error: Exception) {
      // Any constructor exception is reported as model_load_failed; errors such as
      // OutOfMemoryError pass through to the caller's handlers.
      throw OfflineVoiceModel.Failure("model_load_failed")
    }
    return true
  }

  private fun checkMemory() {
    val memoryInfo = ActivityManager.MemoryInfo()
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    activityManager.getMemoryInfo(memoryInfo)
    // Requires at least 512 MB free, or twice the system low-memory threshold when that is larger.
    // With a 300 MB threshold, for example, at least 600 MB must be free.
    if (memoryInfo.lowMemory || memoryInfo.availMem < maxOf(512L * 1024L * 1024L, memoryInfo.threshold * 2)) {
      throw OfflineVoiceModel.Failure("out_of_memory")
    }
  }

  private fun availableMemoryMb(): Long {
    val memoryInfo = ActivityManager.MemoryInfo()
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    activityManager.getMemoryInfo(memoryInfo)
    return memoryInfo.availMem / (1024L * 1024L)
  }

  private fun cancelAllSynthesis() {
    activeRequests.values.forEach { it.set(true) }
  }

  override fun onLowMemory() {
    keepWarmUntil.set(0)
    cancelAllSynthesis()
    requestUnload()
  }

  override fun onTrimMemory(level: Int) {
    val shouldUnload = isUnloadTrimLevel(level)
    Log.i(TAG, "trimMemory level=$level unload=$shouldUnload")
    if (shouldUnload) {
      keepWarmUntil.set(0)
      cancelAllSynthesis()
      requestUnload()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) = Unit

  private fun requestUnload() {
    // The flag makes repeated requests queue only one task. Tasks already running or queued also
    // check the flag in their finally block, so the unload still happens if this submission is
    // rejected.
    if (unloadPending.compareAndSet(false, true)) {
      try {
        executor.execute {
          if (unloadPending.getAndSet(false)) unloadModel()
        }
      } catch (error: RejectedExecutionException) {
        // Executor is shut down or its queue is full; the unload is skipped.
      }
    }
  }

  private fun unloadModel() {
    model?.close()
    model = null
    modelPath = null
  }

  private fun extendKeepWarm(seconds: Long) {
    val requested = SystemClock.elapsedRealtime() + seconds * 1_000L
    while (true) {
      val current = keepWarmUntil.get()
      // A compare-and-set loop that only moves the deadline forward. If the current deadline is
      // now+300 s and the request is for 60 s, it stays unchanged.
      if (requested <= current || keepWarmUntil.compareAndSet(current, requested)) break
    }
  }

  private fun scheduleDelayedUnload() {
    mainHandler.removeCallbacks(unloadTask)
    val keepWarmRemaining = keepWarmUntil.get() - SystemClock.elapsedRealtime()
    // The delay is the larger of 60 s and the remaining keep-warm. If 600 s of keep-warm was set
    // 100 s ago, the delay is 500 s; with no keep-warm, the remainder is negative and the delay is
    // 60 s.
    mainHandler.postDelayed(unloadTask, maxOf(IDLE_UNLOAD_MS, keepWarmRemaining))
  }

  private fun postError(result: MethodChannel.Result, reason: String) {
    // Replies are always sent on the main looper, never from the worker thread.
    mainHandler.post { result.error(reason, null, null) }
  }

}
