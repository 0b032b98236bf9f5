package ai.misavia.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.SystemClock

/**
 * Applies a LoudnessEnhancer gain to the PCM output track and, on API 31+,
 * routes communication audio to the built-in speaker when no personal output
 * device is available.
 */
class VoiceOutputBooster(context: Context) {
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var enhancer: LoudnessEnhancer? = null

    private var routedToSpeaker = false
    private var lastRouteCheckMs = 0L
    @Volatile
    var gainMb: Int = 0
        private set

    private fun applyGain() {
        val e = enhancer ?: return
        try {
            e.setTargetGain(gainMb)
            // Target gain is in millibels, so 2000 is 20 dB. The effect stays disabled at zero or
            // negative gain.
            e.setEnabled(gainMb > 0)
        } catch (_: Exception) {
        }
    }

    private fun releaseEnhancer() {
        try {
            enhancer?.release()
        } catch (_: Exception) {
        }
        enhancer = null
    }

    @Synchronized
    fun attach(sessionId: Int) {
        // Any enhancer bound to a previous track's session is released first.
        releaseEnhancer()
        enhancer = try {
            LoudnessEnhancer(sessionId)
        } catch (_: Exception) {
            // Effect creation can fail; the track still plays without it.
            null
        }
        applyGain()
        // force skips the one-second throttle, so a new track gets its route checked at once.
        ensureSpeakerRoute(force = true)
    }

    /**
     * Routes communication audio to the built-in speaker unless a personal
     * output (headset, Bluetooth, hearing aid) is available. Checks at most
     * once a second unless [force] is set.
     */
    @Synchronized
    fun ensureSpeakerRoute(force: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes cannot stall or skip this check.
        if (!force && now - lastRouteCheckMs < 1_000) return
        lastRouteCheckMs = now
        try {
            val available = audioManager.availableCommunicationDevices
            // If a personal output is present, routing is left to the system.
            if (available.any { it.type in personalOutputs }) return
            if (audioManager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                // Already routed to the speaker.
                return
            }
            val speaker = available
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?: return
            // The OR keeps the flag set once any call has succeeded, so release still clears the
            // route even if a later attempt fails.
            routedToSpeaker = audioManager.setCommunicationDevice(speaker) || routedToSpeaker
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun release() {
        releaseEnhancer()
        // The communication device is cleared only if this class set it, leaving routing chosen
        // elsewhere untouched.
        if (routedToSpeaker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audioManager.clearCommunicationDevice()
            } catch (_: Exception) {
            }
        }
        routedToSpeaker = false
    }

    @Synchronized
    fun setGain(gain: Int) {
        // The gain is capped at 20 dB. Values below zero pass through unchanged.
        gainMb = gain.coerceAtMost(2000)
        applyGain()
    }

    private companion object {
        // AudioDeviceInfo types that count as personal audio outputs.
        val personalOutputs: Set<Int> = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,
        )
    }
}
