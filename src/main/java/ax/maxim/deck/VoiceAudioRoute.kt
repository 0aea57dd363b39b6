package ax.maxim.deck

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Switches audio into communication mode while a voice session is active. */
class VoiceAudioRoute(context: Context) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var active = false

    fun activate() {
        // Repeated calls do nothing until release.
        if (active) return
        active = true
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Device selection needs API 31, so earlier versions only change the mode. With no
        // built-in speaker, the system default stays.
        if (Build.VERSION.SDK_INT >= 31) {
            // Route voice to the built-in loudspeaker when it is available.
            manager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let(manager::setCommunicationDevice)
        }
    }

    fun release() {
        // Without a prior activate, the current mode is left untouched.
        if (!active) return
        // Restore normal mode and the default communication device.
        active = false
        manager.mode = AudioManager.MODE_NORMAL
        if (Build.VERSION.SDK_INT >= 31) manager.clearCommunicationDevice()
    }
}
