/*
 * Keeps a list of State records as JSON, encrypted with an AES-GCM key kept in AndroidKeyStore, in
 * an AtomicFile under noBackupFilesDir. save encodes every State, encrypts the JSON, writes the
 * 12-byte IV followed by the ciphertext, then reads the file back to confirm it. load reverses
 * this: it splits off the IV and decrypts with the existing key only. It then decodes either the
 * "vinculos" list or a legacy flat object, which goes through migrate. Before the first save the
 * file is absent, so load returns an empty list.
 */
package br.com.elvilia.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistencia dos vinculos com criptografia em repouso.
 *
 * JSON amarrado a uma chave AES-GCM protegida por AndroidKeyStore,
 * gravado fora do backup.
 *
 * Formato: {"vinculos": [State...]}
 * Legado: objeto plano com um vinculo so. Lido e migrado para a
 * forma com lista.
 */
class StateStore(
    context: Context,
    arquivo: String = "fila.gcm",
    private val alias: String = "elvilia-print-fila",
) {
    /**
     * AtomicFile keeps a backup while a write is in progress, so an interrupted write leaves the
     * previous contents readable.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, arquivo))

    /**
     * Returns the key under alias if it exists. Otherwise it fails when criar is false, or it
     * generates an AES key restricted to GCM with no padding. load passes false, because a new key
     * could not decrypt the existing file. save passes true.
     */
    private fun key(criar: Boolean): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existente = ks.getKey(alias, null) as? SecretKey
        if (existente != null) return existente
        // Sem chave para ler: falha em vez de gerar uma nova.
        check(criar)
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return gen.generateKey()
    }

    /**
     * Carrega os vinculos. Vinculo legado passa por [migrate] e, quando
     * [rewriteLegacy], e regravado ja na forma com lista.
     */
    fun load(
        rewriteLegacy: Boolean = true,
        migrate: (State) -> State,
    ): List<State> {
        // A missing file means nothing was ever saved, so the method returns before the keystore
        // is touched.
        val bytes = try {
            file.readFully()
        } catch (e: FileNotFoundException) {
            return emptyList()
        }
        // The first 12 bytes are the IV that save wrote, and 128 is the tag length in bits.
        // doFinal throws if the bytes or the tag were altered.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(false),
            GCMParameterSpec(128, bytes.copyOfRange(0, 12)),
        )
        // The input is everything after the IV. For example, a 100-byte file is 12 bytes of IV
        // plus 88 bytes of ciphertext and tag, which decrypt to 72 bytes of JSON.
        val json = String(cipher.doFinal(bytes, 12, bytes.size - 12))
        val raiz = JSONObject(json)
        // A null here means the root has no list, which marks the legacy format.
        val vinculos = raiz.optJSONArray("vinculos")
        if (vinculos != null) {
            // Records in the current format are returned as stored, without passing through
            // migrate.
            return (0 until vinculos.length()).map { decode(vinculos.getJSONObject(it)) }
        }
        // Legado: objeto plano, um vinculo so.
        val legado = decode(raiz).takeIf { it.secret.isNotEmpty() }
        // A legacy record with an empty credencial is dropped, so migrate runs at most once and
        // the result has zero or one element.
        val migrados = listOfNotNull(legado?.let(migrate))
        // Rewriting stores the list form, even an empty one, so the next load takes the list
        // branch.
        if (rewriteLegacy) save(migrados)
        return migrados
    }

    /**
     * The getString fields are required, and any missing one throws and fails the whole load.
     * Printer fields fall back to an empty address, false, 58 and "normal". The gps flags fall
     * back to false.
     */
    private fun decode(o: JSONObject): State = State(
        endpoint = o.getString("endpoint"),
        shop = o.getString("loja_id"),
        secret = o.getString("credencial"),
        job = o.job(),
        phase = o.getString("fase"),
        last = o.getString("ultima"),
        printer = PrinterConfig(
            address = o.optString("impressora"),
            ble = o.optBoolean("ble"),
            width = o.optInt("largura", 58),
            letter = o.optString("letra", "normal"),
        ),
        pendingGps = o.optBoolean("gps_pendente"),
        gpsLiberado = o.optBoolean("gps_liberado"),
        gpsDesvinculado = o.optBoolean("gps_desvinculado"),
    )

    /**
     * Writes exactly the keys decode reads. The two gps flags are written only when true and come
     * back false through decode's defaults.
     */
    private fun encode(state: State): JSONObject = JSONObject(
        mapOf(
            "endpoint" to state.endpoint,
            "loja_id" to state.shop,
            "credencial" to state.secret,
            "fase" to state.phase,
            "ultima" to state.last,
            "impressora" to state.printer.address,
            "ble" to state.printer.ble,
            "largura" to state.printer.width,
            "letra" to state.printer.letter,
            "gps_pendente" to state.pendingGps,
        ),
    ).also {
        if (state.gpsLiberado) it.put("gps_liberado", true)
        // So entra na gravacao quando vale: vinculo saudavel nao carrega a
        // chave, exatamente como gps_liberado acima.
        if (state.gpsDesvinculado) it.put("gps_desvinculado", true)
        // A null job writes no "trabalho" key, which Storage's job() reads back as null.
        state.job?.let { j ->
            // qr so entra na gravacao quando existe.
            val trabalho = JSONObject(
                mapOf("id" to j.id, "posse" to j.posse, "conteudo" to j.content, "tamanho" to j.size),
            )
            // Omitting the key keeps qr null on reload instead of turning it into an empty list.
            j.qr?.let { versoes -> trabalho.put("qr", JSONArray(versoes)) }
            it.put("trabalho", trabalho)
        }
    }

    /**
     * Replaces the whole file with the given states. The call to key(true) creates the key on the
     * first save.
     */
    fun save(states: Collection<State>) {
        // The list order follows the collection's iteration order, and load returns the records in
        // that same order.
        val json = JSONObject(mapOf("vinculos" to JSONArray(states.map(::encode))))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the provider picks a fresh one on each call and it is stored with
        // the data.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        // iv fora do prefixo de 12 bytes quebraria o formato gravado.
        check(cipher.iv.size == 12)
        val cipherText = cipher.doFinal(json.toString().toByteArray())
        // This is the layout load expects: the IV first, then the ciphertext with the GCM tag
        // appended.
        val blob = cipher.iv + cipherText
        // Gravacao atomica, com sync antes de confirmar.
        val out = file.startWrite()
        // On any failure, failWrite discards the partial file and keeps the previous one, then the
        // exception is rethrown.
        try {
            out.write(blob)
            out.fd.sync()
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
        // Confere a leitura do arquivo contra o que foi gravado.
        check(file.readFully().contentEquals(blob))
    }
}
