/*
 * Encrypts the SIP password and a device credential with one AES-256 GCM key held in the Android
 * Keystore and keeps the results in private SharedPreferences, one entry per secret. Store methods
 * create the key on first use, encrypt, save the text iv:ciphertext in Base64 and zero the
 * caller's array. Load methods split that text, decrypt with the same key and return a new array,
 * or an empty one when nothing usable is stored.
 */
package ru.ixdario.android.core.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecretStore {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "sip_password_key"
    private const val PREFS = "telefonia_secrets"
    private const val PREF_SIP_PASS = "sip_pass_encrypted"
    private const val PREF_DEVICE_CRED = "device_cred_encrypted"

    /**
     * Returns the key under KEY_ALIAS if the keystore already has it, otherwise generates and
     * stores it there; its spec allows only GCM with no padding, matching the transformation used
     * by every encrypt and decrypt call below.
     */
    private fun getOrCreateKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // Ключ AES-256 GCM без StrongBox.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    fun storeSipPassword(context: Context, password: CharArray) {
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh one on each encryption; it has to be read
        // back and stored beside the ciphertext to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(String(password).toByteArray(Charsets.UTF_8))
        // Формат: base64(iv):base64(ciphertext)
        val stored = Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(PREF_SIP_PASS, stored).apply()
        // Затираем исходный массив
        password.fill('\u0000')
    }

    fun loadSipPassword(context: Context): CharArray {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_SIP_PASS, null) ?: return CharArray(0)
        val parts = raw.split(":")
        // Base64 output never contains a colon, so a well-formed entry splits into exactly two
        // parts; any other count is treated like a missing entry.
        if (parts.size != 2) return CharArray(0)
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits; doFinal throws instead of returning data if the tag does
        // not verify, for example when the key under the alias was replaced after the value was
        // stored.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val plain = cipher.doFinal(ciphertext)
        return String(plain, Charsets.UTF_8).toCharArray()
    }

    fun clearSipPassword(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(PREF_SIP_PASS).apply()
    }

    /**
     * Checks only that the entry exists, not that it decrypts; a stored empty password loads as an
     * empty array just like a missing one, so this is how to tell them apart.
     */
    fun hasSipPassword(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(PREF_SIP_PASS)

    // -------------------------------------------------------------------------
    // Device credential
    // -------------------------------------------------------------------------

    fun storeDeviceCredential(context: Context, credential: CharArray) {
        // Same scheme as the SIP password, under its own preference key and with the same Keystore
        // key.
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(String(credential).toByteArray(Charsets.UTF_8))
        val stored = Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(PREF_DEVICE_CRED, stored).apply()
        credential.fill('\u0000')
    }

    fun loadDeviceCredential(context: Context): CharArray {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_DEVICE_CRED, null) ?: return CharArray(0)
        val parts = raw.split(":")
        if (parts.size != 2) return CharArray(0)
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8).toCharArray()
    }

    fun clearDeviceCredential(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(PREF_DEVICE_CRED).apply()
    }
}
