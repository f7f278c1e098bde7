package ru.ixdario.android.sip

object SipDestination {
    /**
     * Номер без схемы подставляется к домену SIP-аккаунта; sip:/sips:/tel: не трогаем.
     */
    fun build(number: String, server: String): String {
        val trimmed = number.trim()
        if (trimmed.isEmpty()) return trimmed
        val hasScheme = trimmed.startsWith("sip:") || trimmed.startsWith("sips:") || trimmed.startsWith("tel:")
        if (hasScheme || server.isBlank()) return trimmed
        return "sip:$trimmed@$server"
    }
}
