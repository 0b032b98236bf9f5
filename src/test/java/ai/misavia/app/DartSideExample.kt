/*
 * Prints a full session instead of asserting anything. On the PCM channel it runs init, two feeds
 * and a flush, then a 16 kHz feed, and disposes while watching the communication device. On the
 * TTS channel it asks for speech before and after the engine reports ready. It ends with unhandled
 * pause calls and the activity's destroy, and the track indices in the output show when feeding at
 * another rate yields a new track.
 */
package ai.misavia.app

import android.media.AudioDeviceInfo
import android.speech.tts.TextToSpeech
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** The app's start: `mvn test -Dtest=DartSideExample` launches MainActivity and plays the Dart side. */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val dart = DartSide()
        val audio = dart.audioManager
        // As the device: the built-in speaker is the one communication device.
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        val tracks = mutableListOf<Any>()
        fun send(channel: String, method: String, args: Map<String, Any?> = emptyMap()) =
            println("$channel $method -> ${dart.call(channel, method, args)}")
        // Each write is matched to its track by identity, so a rebuilt track prints as the next
        // index.
        fun played(chunks: Int) = repeat(chunks) {
            val (track, bytes) = dart.nextWrite()
            if (track !in tracks) tracks += track
            println("  track ${tracks.indexOf(track)} got ${bytes.size} bytes at ${track.sampleRate} Hz")
        }

        send(PCM, "init", mapOf("sampleRate" to 24000, "gainMb" to 1200))
        println("  loudness enhancer: ${dart.enhancer!!.targetGain} mB, on: ${dart.enhancer!!.enabled}")
        send(PCM, "feed", mapOf("bytes" to tone(24000)))
        send(PCM, "feed", mapOf("bytes" to tone(24000)))
        played(2)
        send(PCM, "flush")
        send(PCM, "feed", mapOf("bytes" to tone(16000), "sampleRate" to 16000))
        played(1)
        println("  communication device type before dispose: ${audio.communicationDevice?.type} (2: built-in speaker)")
        send(PCM, "dispose")
        println("  communication device type after dispose: ${audio.communicationDevice?.type}")

        // This request comes before the engine reports ready, so the later onInit decides what is
        // spoken.
        send(TTS, "speak", mapOf("text" to "Hello from the native voice.", "utteranceId" to "greeting"))
        // As the device: the engine reports that it is ready.
        dart.tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        send(TTS, "speak", mapOf("text" to "", "utteranceId" to "empty"))
        send(TTS, "stop")
        dart.idle()
        dart.events.forEach { println("event to Dart: $it") }
        println("  spoken: ${dart.tts.spokenTextList}")

        // Neither channel handles pause, so both print the notImplemented marker.
        send(PCM, "pause")
        send(TTS, "pause")
        dart.activity.destroy()
        println("closed: track ${dart.track}, speech engine shut down: ${dart.tts.isShutdown}")
    }

    /** 100 ms of a 440 Hz tone, 16-bit mono. */
    private fun tone(rate: Int): ByteArray {
        // Two bytes per sample for a tenth of a second: at 24000 Hz that is 2400 samples in 4800
        // bytes.
        val pcm = ByteBuffer.allocate(rate / 5).order(ByteOrder.LITTLE_ENDIAN)
        // An amplitude of 8000 stays well inside the 16-bit range of ±32767.
        for (i in 0 until rate / 10) pcm.putShort((8000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        return pcm.array()
    }
}
