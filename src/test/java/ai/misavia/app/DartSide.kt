/*
 * Stands in for Flutter's Dart side in tests: it launches MainActivity, hands MethodCalls to the
 * stub messenger's handlers and reads the replies back on the same thread. Listeners set once in
 * init collect native-to-Dart calls into events and every AudioTrack write into writes, and the
 * hold latch can stall the audio thread mid-write. The activity's private audio state is read back
 * by reflection.
 */
package ai.misavia.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.media.audiofx.LoudnessEnhancer
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers.getField
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

const val PCM = "ai.misavia.app/pcm_player"
const val TTS = "ai.misavia.app/native_tts"
const val NOT_IMPLEMENTED = "notImplemented"

/** An audio device of [type], as the host lists it. */
fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

/**
 * Plays the app's Dart side for the example and the tests: launches MainActivity as Android does,
 * sends method calls on its channels and collects what comes back and what the host received.
 */
class DartSide {
    // setup() runs the activity through create and resume, so the stub engine exists and
    // configureFlutterEngine has run before any call is sent.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val messenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    val audioManager: AudioManager = activity.get().getSystemService(AudioManager::class.java)!!

    /** Events that native code sent to Dart, as "method utteranceId". */
    val events = mutableListOf<String>()

    /** Each chunk written to a host AudioTrack, seen on the audio thread. */
    val writes = LinkedBlockingQueue<Pair<AudioTrack, ByteArray>>()

    /** While set, a write waits on it, keeping the single audio thread busy. */
    @Volatile var hold: CountDownLatch? = null

    init {
        // A call whose arguments lack utteranceId is logged with the text null.
        messenger.dartListener = { _, call -> events += "${call.method} ${call.argument<String>("utteranceId")}" }
        ShadowAudioTrack.addAudioDataListener { track, bytes, _ ->
            writes.add(track to bytes)
            // runCatching swallows an InterruptedException from await, so the listener never
            // throws on the audio thread.
            runCatching { hold?.await() }
        }
    }

    fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Any? {
        var reply: Any? = null
        // The reply is read as soon as send returns, which relies on the stub calling the handler
        // synchronously; an answer given later would leave this returning null.
        messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    fun nextWrite() = writes.poll(5, TimeUnit.SECONDS)!!

    /** Runs what was posted to the main thread, such as events for Dart. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The app keeps its track and enhancer private: the host's view of them.
    val track: AudioTrack? get() = getField(activity.get(), "audioTrack")
    // Reading value creates the lazily held booster if the activity has not yet done so.
    val booster get() = getField<Lazy<VoiceOutputBooster>>(activity.get(), "voiceBooster\$delegate").value
    val enhancer: LoudnessEnhancer? get() = getField(booster, "enhancer")
    val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
}
