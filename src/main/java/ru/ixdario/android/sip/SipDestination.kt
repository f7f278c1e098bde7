package ru.ixdario.android.sip

object SipDestination {
    /**
     * Номер без схемы подставляется к домену SIP-аккаунта; sip:/sips:/tel: не трогаем.
     */
    fun build(number: String, server: String): String {
        val e164 = number.trim()
        if (e164.isEmpty()) return e164
        val hasScheme = e164.startsWith("sip:") || e164.startsWith("sips:") || e164.startsWith("tel:")
        if (hasScheme || server.isBlank()) return e164
        return "sip:$e164@$server"
    }
}
