package ru.ixdario.android

import ru.ixdario.android.sip.SipEngine

/**
 * Forwards the audio device selected via Telecom to the [SipEngine].
 */
internal class EngineAudioDeviceForwarder(
    private val engine: SipEngine,
) : suspend (Int) -> Unit {

    override suspend fun invoke(device: Int) {
        engine.setAudioDevice(device)
    }
}
