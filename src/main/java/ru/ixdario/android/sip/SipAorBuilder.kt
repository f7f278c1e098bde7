package ru.ixdario.android.sip

/** Канонический AOR для регистрации в baresip (`sip:user@server`). */
object SipAorBuilder {
    fun build(username: String, server: String, transport: String): String =
        "sip:$username@$server"
}
