/*
 * STAND-IN for Android's key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore that load(null)s and answers getKey(alias, null) from the keys
 * it holds, and an AES KeyGenerator that takes a KeyGenParameterSpec and stores the key it makes
 * under the spec's alias. Keys live in memory, for the life of the process. Only what StateStore
 * calls. The tests and the start register it with AndroidKeyStoreStub.registrar().
 */
package br.com.elvilia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keys made here are plain SecretKeySpec objects whose getEncoded returns the raw key bytes,
 * whereas Android's key store never hands out its key material. Of the spec, only the alias and
 * key size are read, so purposes, block modes and paddings are not enforced as on Android.
 * Importing a key throws here, whereas Android accepts one. getCreationDate gives null, where
 * Android gives the entry's date.
 */
class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Stand-in for Android's key store") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Loja::class.java.name, null, null) {
            override fun newInstance(parametro: Any?): Any = Loja()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Gerador::class.java.name, null, null) {
            override fun newInstance(parametro: Any?): Any = Gerador()
        })
    }

    companion object {
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        fun registrar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }

    class Loja : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys.toList())
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) {
            chaves.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Gerador : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val alias = checkNotNull(spec).keystoreAlias
            val tamanho = spec!!.keySize.takeIf { it > 0 } ?: 256
            val chave = SecretKeySpec(ByteArray(tamanho / 8).also { SecureRandom().nextBytes(it) }, "AES")
            chaves[alias] = chave
            return chave
        }
    }
}
