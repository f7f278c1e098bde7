package ru.ixdario.android.provisioning

class ProvisingException(message: String): Exception(message)
