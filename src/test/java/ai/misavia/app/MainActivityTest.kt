/*
 * Checks MainActivity's two channels end to end through DartSide. On the PCM side it covers init,
 * feed, flush and dispose against Robolectric's audio track and audio manager, and on the TTS side
 * it covers speak and stop against the shadowed speech engine. JUnit builds a new instance per
 * test, so each test starts from a freshly launched activity. Audio writes run on one background
 * thread, so the ordering tests stall that thread with DartSide's hold latch and read their
 * results from the writes queue.
 */
package ai.misavia.app

import android.media.AudioDeviceInfo
import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = DartSide()
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    private fun devices(vararg available: AudioDeviceInfo) =
        shadowOf(dart.audioManager).setAvailableCommunicationDevices(available.toList())

    /**
     * A null rate is still sent as a sampleRate key that holds null.
     */
    private fun feed(vararg bytes: Byte, rate: Int? = null) =
        dart.call(PCM, "feed", mapOf("bytes" to bytes, "sampleRate" to rate))

    /** The first feed waits in its write, keeping the single audio thread busy, so the second stays queued. */
    private fun holdFirstFeedWithSecondQueued(): AudioTrack {
        // Order matters: the latch is set before the first feed so its write blocks, and nextWrite
        // confirms that write has started before the second feed is queued behind it.
        dart.hold = CountDownLatch(1)
        feed(1)
        val (track, _) = dart.nextWrite()
        feed(2)
        return track
    }

    private fun speak(text: String?, id: String) = dart.call(TTS, "speak", mapOf("text" to text, "utteranceId" to id))

    @Test
    fun startRegistersBothChannels() {
        assertEquals(setOf(PCM, TTS), dart.messenger.handlers.keys)
        val app = RuntimeEnvironment.getApplication()
        assertEquals("ai.misavia.app", app.packageName)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    }

    @Test
    fun initStartsTrackAtDefaultRateWithCappedEnhancer() {
        assertEquals(true, dart.call(PCM, "init", mapOf("gainMb" to 2500)))
        val track = dart.track!!
        assertEquals(24_000, track.sampleRate)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        // Asking for 2500 mB yields a 2000 mB target, the cap this test fixes.
        assertEquals(2000f, dart.enhancer!!.targetGain)
        assertTrue(dart.enhancer!!.enabled)
    }

    @Test
    fun feedWritesInOrderAndRebuildsTrackForAnotherRate() {
        dart.call(PCM, "init")
        assertEquals(true, feed(1, 2))
        feed(3)
        // Changing the rate mid-stream still keeps the byte order across tracks and leaves the
        // first track released.
        feed(4, rate = 16_000)
        val (first, a) = dart.nextWrite()
        val (same, b) = dart.nextWrite()
        val (rebuilt, c) = dart.nextWrite()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), a + b + c)
        assertSame(first, same)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.state)
        assertEquals(16_000, rebuilt.sampleRate)
        assertSame(rebuilt, dart.track)
    }

    @Test
    fun nullOrEmptyChunkAnswersTrueAndWritesNothing() {
        assertEquals(true, dart.call(PCM, "feed", mapOf("bytes" to null)))
        assertEquals(true, feed())
        feed(7)
        assertArrayEquals(byteArrayOf(7), dart.nextWrite().second)
        // Checked after the 7 has arrived, which shows that neither earlier call reached the audio
        // thread.
        assertTrue(dart.writes.isEmpty())
    }

    @Test
    fun flushSkipsQueuedFeedsAndKeepsPlaying() {
        val track = holdFirstFeedWithSecondQueued()
        // Flush runs while byte 2 is still queued, and only the 3 sent afterwards reaches the
        // same, still playing track.
        assertEquals(true, dart.call(PCM, "flush"))
        feed(3)
        dart.hold!!.countDown()
        val (next, bytes) = dart.nextWrite()
        assertArrayEquals(byteArrayOf(3), bytes)
        assertSame(track, next)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
    }

    @Test
    fun disposeReleasesAndSkipsQueuedFeedsThenFeedBuildsNewTrack() {
        devices(speaker)
        val track = holdFirstFeedWithSecondQueued()
        val enhancer = dart.enhancer
        assertSame(speaker, dart.audioManager.communicationDevice)
        // Dispose happens while byte 2 waits in the queue. After the latch opens, the track, the
        // enhancer and the speaker route are all gone, and the next feed builds a fresh track and
        // enhancer.
        assertEquals(true, dart.call(PCM, "dispose"))
        dart.hold!!.countDown()
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        assertNull(dart.enhancer)
        assertNull(dart.audioManager.communicationDevice)
        feed(3)
        val (next, bytes) = dart.nextWrite()
        assertArrayEquals(byteArrayOf(3), bytes)
        assertNotSame(track, next)
        assertNotSame(enhancer, dart.enhancer)
    }

    @Test
    fun feedRoutesToSpeakerOnceHeadsetIsGoneAtMostOnceASecond() {
        devices(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), speaker)
        dart.call(PCM, "init")
        // With a wired headset available, init sets no route.
        assertNull(dart.audioManager.communicationDevice)
        devices(speaker)
        feed(1)
        dart.nextWrite()
        // The headset is gone but less than a second has passed, so this feed does not reroute;
        // after the clock moves one second, the next feed selects the speaker.
        assertNull(dart.audioManager.communicationDevice)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        feed(2)
        dart.nextWrite()
        assertSame(speaker, dart.audioManager.communicationDevice)
    }

    @Test
    fun speakCreatesEngineOnceAndSpeaksNewestParkedUtterance() {
        assertEquals(true, speak("first", "u1"))
        val engine = dart.tts
        assertEquals(true, speak("second", "u2"))
        assertSame(engine, dart.tts)
        // Both speaks came before init, so only the newer one, u2, is spoken, with QUEUE_FLUSH and
        // US English; its events reach Dart only after the main looper runs.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("second"), engine.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)
        assertEquals(Locale.US, engine.currentLanguage)
        dart.idle()
        assertEquals(listOf("onStart u2", "onComplete u2"), dart.events)
    }

    @Test
    fun blankTextAnswersFalseAndSpeaksNothing() {
        assertEquals(false, speak(" ", "u1"))
        assertEquals(false, speak(null, "u2"))
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun stoppedOrErroredUtterancesReportBack() {
        speak("hello", "u1")
        dart.tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        dart.idle()
        dart.events.clear()
        // A stop reported with interrupted true reaches Dart as onComplete, while the deprecated
        // onError overload reaches it as onError.
        dart.tts.utteranceProgressListener.onStop("u1", true)
        @Suppress("DEPRECATION")
        dart.tts.utteranceProgressListener.onError("u1")
        dart.idle()
        assertEquals(listOf("onComplete u1", "onError u1"), dart.events)
    }

    @Test
    fun failedInitSendsOnErrorAndNextSpeakStartsNewEngine() {
        speak("hello", "u1")
        speak("newer", "u2")
        val failed = dart.tts
        // A failed init reports onError for the newest parked utterance only, speaks nothing and
        // shuts the engine down, so u3 needs a new engine.
        failed.onInitListener.onInit(TextToSpeech.ERROR)
        dart.idle()
        assertEquals(listOf("onError u2"), dart.events)
        assertTrue(failed.spokenTextList.isEmpty())
        assertTrue(failed.isShutdown)
        speak("again", "u3")
        assertNotSame(failed, dart.tts)
        dart.tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("again"), dart.tts.spokenTextList)
    }

    @Test
    fun stopDropsParkedUtteranceAndStopsEngine() {
        speak("hello", "u1")
        // Stop before init drops the parked hello, so init speaks nothing; after that, stop
        // reaches the engine itself.
        assertEquals(true, dart.call(TTS, "stop"))
        dart.tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(dart.tts.spokenTextList.isEmpty())
        speak("again", "u2")
        dart.call(TTS, "stop")
        assertTrue(dart.tts.isStopped)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, dart.call(PCM, "pause"))
        assertEquals(NOT_IMPLEMENTED, dart.call(TTS, "pause"))
    }

    @Test
    fun destroyReleasesTrackShutsDownSpeechAndDiscardsQueuedFeeds() {
        val track = holdFirstFeedWithSecondQueued()
        speak("hello", "u1")
        dart.tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Destroy happens with byte 2 still queued, and once the latch opens, the 200 ms poll sees
        // no further write.
        dart.activity.destroy()
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        assertTrue(dart.tts.isStopped)
        assertTrue(dart.tts.isShutdown)
        dart.hold!!.countDown()
        assertNull(dart.writes.poll(200, TimeUnit.MILLISECONDS))
    }
}
