/*
 * Encrypts and decrypts text with AES. The key and IV are the bytes of the two constructor
 * strings, and ciphertext travels as hex text through StringUtils. Each call builds a fresh Cipher
 * from the transformation string, so the two methods share only the key, the IV and the mode and
 * padding fields. A value round-trips only when both sides use the same key and IV strings.
 */
package app.util

import android.nfc.FormatException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher(private var ivKey: String, private var secretKey: String) {

    private var mode = "CBC"
    private var padding = "PKCS5Padding"

    /**
     * This is computed on each read, so with the fields as set it yields "AES/CBC/PKCS5Padding".
     */
    private val transformation: String
        get() = "AES/$mode/$padding"

    @Throws(FormatException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class,
            InvalidKeyException::class, InvalidAlgorithmParameterException::class,
            IllegalBlockSizeException::class, BadPaddingException::class)
    fun decrypt(cipherText: String): String {
        // The IV is ivKey's bytes in the default charset, and CBC needs exactly 16 of them or init
        // throws InvalidAlgorithmParameterException.
        val ivParameterSpec = IvParameterSpec(ivKey.toByteArray())
        // AES needs 16, 24 or 32 key bytes, or init throws InvalidKeyException.
        val secretKeySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        // The input must be hex as produced by encrypt. A wrong key or IV usually surfaces here as
        // BadPaddingException.
        val decrypted = cipher.doFinal(StringUtils.hexToBytes(cipherText))
        return String(decrypted)
    }

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class,
        InvalidAlgorithmParameterException::class, IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    fun encrypt(plainText: String): String {
        val ivParameterSpec = IvParameterSpec(ivKey.toByteArray())
        val secretKeySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
        val encrypted = cipher.doFinal(plainText.toByteArray())
        return StringUtils.bytesToHex(encrypted)
    }

    companion object
}
