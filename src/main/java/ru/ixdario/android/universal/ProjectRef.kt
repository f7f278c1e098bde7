package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Проект, к которому привязан рабочий профиль. */
@Serializable
data class ProjectRef(
    val id: String,
    @SerialName("display_name") val displayName: String,
)
