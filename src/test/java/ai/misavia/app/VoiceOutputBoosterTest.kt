/*
 * Exercises VoiceOutputBooster directly against Robolectric's audio manager and loudness enhancer,
 * without an activity, and each test makes its own booster on the shared application context.
 */
package ai.misavia.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class VoiceOutputBoosterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private val booster = VoiceOutputBooster(context)
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    @Test
    fun gainAtOrBelowZeroPassesThroughWithEnhancerOff() {
        booster.attach(0)
        val enhancer = getField<LoudnessEnhancer>(booster, "enhancer")
        // A gain of -300 mB is still set as the target, yet the enhancer stays off, as it also
        // does at exactly 0.
        booster.setGain(-300)
        assertEquals(-300f, enhancer.targetGain)
        assertFalse(enhancer.enabled)
        booster.setGain(0)
        assertFalse(enhancer.enabled)
    }

    @Test
    fun personalOutputLeavesRoutingAlone() {
        val personal = listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )
        for (type in personal) {
            shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker, device(type)))
            // For each personal device type available beside the speaker, even a forced call must
            // leave the communication device unset.
            booster.ensureSpeakerRoute(force = true)
            assertNull("type $type", audio.communicationDevice)
        }
    }

    @Test
    fun releaseLeavesARouteSetElsewhere() {
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        // The speaker route is set here, outside the booster, before the forced call.
        audio.setCommunicationDevice(speaker)
        booster.ensureSpeakerRoute(force = true)
        // Because the route was set outside the booster, release must not clear it.
        booster.release()
        assertSame(speaker, audio.communicationDevice)
    }
}
