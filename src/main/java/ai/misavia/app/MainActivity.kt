/*
 * Bridges two Flutter method channels to Android audio: one streams 16-bit mono PCM chunks into a
 * single AudioTrack, the other drives the platform TextToSpeech engine and reports utterance
 * progress back to Dart. PCM writes run on a one-thread executor, so blocking writes stay off the
 * main thread and keep their arrival order. A generation counter lets flush, dispose and onDestroy
 * cancel writes queued before them. The track is built lazily by ensureTrack, rebuilt on a
 * sample-rate change, and paired with VoiceOutputBooster's gain effect and speaker routing until
 * releaseTrack. TTS initialization is asynchronous, so speak requests that arrive first are parked
 * and only the newest survives.
 */
package ai.misavia.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max

class MainActivity : FlutterActivity() {
    private val channelName = "ai.misavia.app/pcm_player"
    private val ttsChannelName = "ai.misavia.app/native_tts"
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Incremented by flush, dispose and onDestroy; each feed task captures the value when it is
     * queued and skips its write if the value has changed by the time it runs.
     */
    private val flushGeneration = AtomicInteger(0)
    /**
     * Swapped under the monitor by ensureTrack and releaseTrack, but read without the lock by the
     * flush handler on the main thread.
     */
    @Volatile
    private var audioTrack: AudioTrack? = null
    /**
     * Zero means no live track, so any requested rate forces a rebuild.
     */
    @Volatile private var currentSampleRate = 0
    private val voiceBooster by lazy { VoiceOutputBooster(applicationContext) }

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Text and id of the single request waiting for the engine; a newer request overwrites an
     * older one.
     */
    private var pendingUtterance: Pair<String, String>? = null
    internal var ttsChannel: MethodChannel? = null

    /**
     * Synchronized with releaseTrack because the executor thread and main-thread handlers both
     * call it. Returns null when the buffer-size query reports an error or building or starting
     * the track throws.
     */
    @Synchronized
    private fun ensureTrack(sampleRate: Int): AudioTrack? {
        val existing = audioTrack
        if (existing != null &&
            existing.state == AudioTrack.STATE_INITIALIZED &&
            currentSampleRate == sampleRate
        ) {
            return existing
        }
        releaseTrack()
        val channelMask = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding)
        // getMinBufferSize returns a negative error code for an unsupported rate.
        if (minBuffer <= 0) return null
        // Twice the minimum, but never below a quarter second: at 24000 Hz the floor is 12000
        // bytes, which is 6000 two-byte samples.
        val bufferSize = max(minBuffer * 2, sampleRate / 2)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(encoding)
            .setChannelMask(channelMask)
            .build()
        return try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(format)
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.play()
            audioTrack = track
            currentSampleRate = sampleRate
            // Binds the loudness effect to this track's session and forces an immediate
            // speaker-route check.
            voiceBooster.attach(track.audioSessionId)
            // Point the hardware volume buttons at the voice-call stream this
            // track plays on while it is alive.
            mainHandler.post { volumeControlStream = AudioManager.STREAM_VOICE_CALL }
            track
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized
    private fun releaseTrack() {
        val track = audioTrack
        // Resetting the rate to zero makes the next ensureTrack build a fresh track whatever rate
        // it asks for.
        audioTrack = null
        currentSampleRate = 0
        if (track != null) {
            // The booster only clears the communication device if it set one itself.
            voiceBooster.release()
            mainHandler.post {
                volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
            }
            try {
                track.pause()
                track.flush()
                track.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun setupTtsChannel(engine: FlutterEngine) {
        ttsChannel = MethodChannel(engine.dartExecutor.binaryMessenger, ttsChannelName).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "speak" -> {
                        // A missing text counts as blank and is answered false without touching
                        // the engine; a missing id becomes "utt".
                        val text = call.argument<String>("text") ?: ""
                        val id = call.argument<String>("utteranceId") ?: "utt"
                        if (text.isBlank()) {
                            result.success(false)
                        } else {
                            speakWithNativeTts(text, id)
                            result.success(true)
                        }
                    }
                    "stop" -> {
                        // Clearing the parked request first keeps an engine that is still
                        // initializing from speaking it later.
                        pendingUtterance = null
                        tts?.stop()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    private fun speakWithNativeTts(text: String, id: String) {
        val engine = tts
        if (engine == null) {
            pendingUtterance = Pair(text, id)
            // The engine is stored before initialization finishes, so later calls reach the
            // ttsReady check and park instead of creating a second engine.
            tts = TextToSpeech(applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true
                    tts?.setLanguage(Locale.US)
                    // Speech uses media usage, unlike the PCM track's voice-communication usage.
                    tts?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {
                            // Progress callbacks are posted to the main thread before invoking the
                            // Flutter channel.
                            mainHandler.post {
                                ttsChannel?.invokeMethod("onStart", mapOf("utteranceId" to utteranceId))
                            }
                        }

                        override fun onDone(utteranceId: String?) {
                            mainHandler.post {
                                ttsChannel?.invokeMethod("onComplete", mapOf("utteranceId" to utteranceId))
                            }
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            mainHandler.post {
                                ttsChannel?.invokeMethod("onError", mapOf("utteranceId" to utteranceId))
                            }
                        }

                        // A stopped or interrupted utterance is reported as onComplete, the same
                        // event as a natural finish.
                        override fun onStop(utteranceId: String?, interrupted: Boolean) {
                            mainHandler.post {
                                ttsChannel?.invokeMethod("onComplete", mapOf("utteranceId" to utteranceId))
                            }
                        }
                    })
                    pendingUtterance?.let { u ->
                        pendingUtterance = null
                        tts?.speak(u.first, TextToSpeech.QUEUE_FLUSH, null, u.second)
                    }
                } else {
                    // The error goes to the newest parked utterance, the one that would have been
                    // spoken.
                    val failedId = pendingUtterance?.second ?: id
                    pendingUtterance = null
                    mainHandler.post {
                        // The failed engine is dropped, so the next speak creates a new one. This
                        // runs after the constructor, which can report a failure before it returns.
                        tts?.shutdown()
                        tts = null
                        ttsChannel?.invokeMethod("onError", mapOf("utteranceId" to failedId))
                    }
                }
            }
            return
        }
        // The engine exists but has not finished initializing, so this request replaces any
        // earlier parked one.
        if (!ttsReady) {
            pendingUtterance = Pair(text, id)
            return
        }
        // QUEUE_FLUSH cuts off whatever the engine is currently speaking.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        setupTtsChannel(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // Applies the output gain and makes sure a track exists for
                    // the requested sample rate; queued audio is not flushed.
                    "init" -> {
                        // setGain caps the gain at 2000 mB, and a gain of 0 leaves the enhancer
                        // disabled.
                        val sampleRate = call.argument<Int>("sampleRate") ?: 24_000
                        val gainMb = call.argument<Int>("gainMb") ?: 0
                        voiceBooster.setGain(gainMb)
                        // The result is ignored, so init answers true even when no track could be
                        // built.
                        ensureTrack(sampleRate)
                        result.success(true)
                    }
                    "feed" -> {
                        val bytes = call.argument<ByteArray>("bytes")
                        val sampleRate = call.argument<Int>("sampleRate") ?: 24_000
                        if (bytes != null && bytes.isNotEmpty()) {
                            // Read on the main thread when the chunk is queued, not when it is
                            // played.
                            val generation = flushGeneration.get()
                            audioExecutor.execute {
                                if (generation != flushGeneration.get()) return@execute
                                // Each chunk carries its own rate; a changed rate rebuilds the
                                // track and drops audio still buffered in the old one.
                                val track = ensureTrack(sampleRate) ?: return@execute
                                // The booster skips this check if it ran less than a second ago.
                                voiceBooster.ensureSpeakerRoute()
                                try {
                                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                                        track.play()
                                    }
                                    // A blocking write holds the single executor thread until the
                                    // chunk fits in the buffer, so later chunks wait behind it.
                                    track.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
                                } catch (_: IllegalStateException) {
                                }
                            }
                        }
                        // Answered as soon as the chunk is queued; success does not mean it was
                        // written or heard.
                        result.success(true)
                    }
                    "flush" -> {
                        // Bump the generation first so any feed tasks still
                        // waiting on audioExecutor see a mismatch and skip
                        // before they reach track.write().
                        flushGeneration.incrementAndGet()
                        val track = audioTrack
                        if (track != null) {
                            try {
                                // Pause, flush, play discards buffered samples but keeps the track
                                // alive for the next feed.
                                track.pause()
                                track.flush()
                                track.play()
                            } catch (_: IllegalStateException) {
                            }
                        }
                        result.success(true)
                    }
                    "dispose" -> {
                        // Bumped before release so queued feed tasks skip instead of calling
                        // ensureTrack and building a new track after dispose.
                        flushGeneration.incrementAndGet()
                        releaseTrack()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onDestroy() {
        // Same ordering as dispose, so pending feed tasks cannot rebuild the track during
        // teardown.
        flushGeneration.incrementAndGet()
        releaseTrack()
        pendingUtterance = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        ttsChannel = null
        // shutdownNow discards queued feed tasks and interrupts the running one.
        audioExecutor.shutdownNow()
        super.onDestroy()
    }
}
