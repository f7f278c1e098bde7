/*
 * Keeps the dial draft in memory as one shared StateFlow; observers read draft while append, clear
 * and set replace its value.
 */
package ru.ixdario.android.dial

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DialDraftHolder {
    private val _draft = MutableStateFlow("")
    val draft: StateFlow<String> = _draft

    fun append(digit: Char) {
        // Only the last 40 characters are kept, so appending to a 40-character draft drops its
        // first character.
        _draft.value = (_draft.value + digit).takeLast(40)
    }

    fun clear() {
        _draft.value = ""
    }

    fun set(value: String) {
        _draft.value = value
    }
}
