/*
 * Robolectric unit tests of the rules beneath the screens. They check that the encrypted state
 * store round-trips every field, migrates the legacy format once and rejects altered bytes. They
 * check which pairing codes and server replies are accepted, and how a printer connection switches
 * between classic and BLE. They also check how a BLE characteristic is chosen and data is split by
 * MTU, which GPS samples a shift keeps, and where a login code may come from. Most of them call
 * pure functions with chosen inputs and check the exact results.
 */
package br.com.elvilia.app

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import br.com.elvilia.stubs.AndroidKeyStoreStub
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    @Test
    fun cofreCifraMigraOLegadoUmaVezERecusaBytesAlterados() {
        AndroidKeyStoreStub.registrar()
        val app = Apoio.app
        val cofre = StateStore(app, "regras.gcm", "regras")
        // Every State field is set away from its default, so the round trip checks all of them.
        val estado = State(ORIGEM, "loja", "segredo", Job("1", "p", "c", listOf("q"), 2), "recebido", "x", PrinterConfig("AA", true, 80, "grande"), true, true)
        cofre.save(listOf(estado))
        // A new store on the same file and key alias reads the data back; the lambda fails the
        // test if the current format were taken for legacy.
        assertEquals(listOf(estado), StateStore(app, "regras.gcm", "regras").load { error("só o legado migra") })

        val arquivo = File(app.noBackupFilesDir, "regras.gcm")
        val chave = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("regras", null) as SecretKey
        val cifra = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, chave) }
        val legado = """{"endpoint":"$ORIGEM","loja_id":"velha","credencial":"s","fase":"","ultima":"nenhuma"}"""
        // Writes the legacy JSON, with loja_id and credencial, as IV followed by AES-GCM
        // ciphertext under the same key, the layout load reads.
        arquivo.writeBytes(cifra.iv + cifra.doFinal(legado.toByteArray()))
        var migracoes = 0
        val migrar = { s: State -> migracoes++; s.copy(printer = PrinterConfig("BB")) }
        // load(true, migrar) takes loja_id as the shop and applies migrar. The second load gives
        // the same result without calling migrar, so the first load rewrote the file in the
        // current format.
        assertEquals(listOf("velha" to "BB"), cofre.load(true, migrar).map { it.shop to it.printer.address })
        assertEquals(listOf("velha" to "BB"), cofre.load(true, migrar).map { it.shop to it.printer.address })
        assertEquals(1, migracoes)

        // Flipping one bit of byte 20 fails the GCM tag check, so load throws instead of returning
        // altered state.
        arquivo.writeBytes(arquivo.readBytes().also { it[20] = (it[20].toInt() xor 1).toByte() })
        assertThrows(AEADBadTagException::class.java) { cofre.load { it } }
    }

    @Test
    fun codigoDeVinculoSoAceitaJsonEstritoCompleto() {
        val base = """"endpoint":"$ORIGEM","loja":"bar","codigo":"${"a".repeat(32)}""""
        // Whitespace around the JSON is accepted, and papel is read as a string.
        assertEquals(PairCode(ORIGEM, "bar", "a".repeat(32), "entregador"), PairCode.parse(""" {"v":1,$base,"papel":"entregador"} """))
        // A papel of another type becomes null instead of failing the parse.
        assertNull(PairCode.parse("""{"v":1,$base,"papel":7}""").papel)
        // Refused: v as a string or other than 1, missing endpoint and codigo, a blank or
        // non-string loja, unquoted keys, empty or truncated text, and an oversized document.
        for (ruim in listOf("""{"v":"1",$base}""", """{"v":2,$base}""", """{"v":1,"loja":"bar"}""", """{"v":1,$base,"loja":" "}""",
            """{"v":1,$base,"loja":5}""", """{v:1,$base}""", "", "{", """{"v":1,$base,"x":"${"y".repeat(4096)}"}""")) {
            assertThrows(ruim, InvalidPairCode::class.java) { PairCode.parse(ruim) }
        }
    }

    @Test
    fun vinculoDoAgenteConfereServidorCodigoEResposta() {
        val pedidos = mutableListOf<Pair<String, Map<String, Any>>>()
        var resposta = Reply(true, "bar", "a".repeat(72))
        // The third argument receives every server request; here it records the endpoint and body
        // and returns the current resposta.
        val agente = Agent(State(), {}, { estado, _, corpo -> pedidos += estado.endpoint to corpo; resposta }, { 0L })
        val codigo = "A".repeat(32)
        // Refused endpoints: plain http, localhost and loopback addresses, a non-default port,
        // user info, a path, a query, a fragment, or a space.
        for (servidor in listOf("http://app.example", "https://localhost", "https://127.0.0.1", "https://[::1]", "https://app.example:8443",
            "https://u@app.example", "https://app.example/api", "https://app.example?x", "https://app.example#x", "https://app example")) {
            assertThrows(servidor, InvalidPairCode::class.java) { agente.pair(servidor, "bar", codigo) }
        }
        // A code of "g" characters is refused, while "A" characters are accepted further down, as
        // is a shop id with spaces.
        assertThrows(InvalidPairCode::class.java) { agente.pair("https://app.example", "bar", "g".repeat(32)) }
        assertThrows(InvalidPairCode::class.java) { agente.pair("https://app.example", "bar do ze", codigo) }
        // Every refusal happens before any request is made.
        assertEquals(0, pedidos.size)
        resposta = Reply(true, "outra", "a".repeat(72))
        // A reply that names another shop is refused.
        assertThrows(HttpFailure::class.java) { agente.pair("https://app.example/", "bar", codigo) }
        resposta = Reply(true, "bar", "A".repeat(72))
        // An uppercase secret is refused; the lowercase one below is accepted.
        assertThrows(HttpFailure::class.java) { agente.pair("https://app.example/", "bar", codigo) }
        resposta = Reply(true, "bar", "a".repeat(72))
        agente.pair("https://app.example:443/", "bar", codigo)
        // The trailing slash is dropped but the explicit :443 stays in the endpoint, and the
        // uppercase code is sent in lowercase.
        assertEquals("https://app.example:443" to mapOf("loja_id" to "bar", "codigo" to "a".repeat(32)), pedidos.last())
        assertEquals("a".repeat(72), agente.state.secret)
    }

    /** Conexão de teste que registra o que recebe e pode falhar ao abrir ou ao escrever. */
    private class Canal(val ble: Boolean, val falha: Exception? = null) : PrintConnection {
        val recebido = mutableListOf<ByteArray>()
        /**
         * Throws the configured failure on every write before recording anything.
         */
        override fun write(bytes: ByteArray) { falha?.let { throw it }; recebido += bytes }
        override fun close() = Unit
    }

    @Test
    fun impressoraTrocaDeCanalUmaVezQuandoNadaFoiEnviado() {
        val abertos = mutableListOf<Canal>()
        val usados = mutableListOf<Boolean>()
        fun abrir(falhaAbrir: (Boolean) -> Exception?, falhaEscrever: (Boolean) -> Exception? = { null }) = { ble: Boolean ->
            falhaAbrir(ble)?.let { throw it }
            Canal(ble, falhaEscrever(ble)).also { abertos += it }
        }
        // BLE não abre num aparelho duplo: vai pelo clássico e informa o canal usado.
        openPrinter(true, true, abrir({ if (it) IOException() else null }), { usados += it }).write(byteArrayOf(1))
        assertEquals(listOf(false), usados)
        // Sem modo duplo, ou com erro de permissão, não troca.
        assertThrows(IOException::class.java) { openPrinter(true, false, abrir({ if (it) IOException() else null }), {}) }
        assertThrows(SecurityException::class.java) { openPrinter(true, true, abrir({ if (it) SecurityException() else null }), {}) }
        // BLE não reconhecido é o erro relatado quando o clássico também falha.
        assertThrows(BlePrinterNotRecognized::class.java) {
            // When BLE is not recognised and classic fails too, the BLE error is the one thrown.
            openPrinter(true, true, abrir({ if (it) BlePrinterNotRecognized() else IOException() }), {})
        }
        // Escrita que não começou troca de canal e repete uma vez; a que começou não repete.
        abertos.clear()
        // Classic is tried first. Its write fails with WriteNotStarted, so BLE is opened and the
        // same bytes are written once: classic received 0 blocks and BLE 1.
        openPrinter(false, true, abrir({ null }, { if (it) null else WriteNotStarted() }), {}).write(byteArrayOf(2))
        assertEquals(listOf(false to 0, true to 1), abertos.map { it.ble to it.recebido.size })
        assertThrows(WriteNotStarted::class.java) {
            // If the second channel also fails to start, that error is thrown and there is no
            // third attempt.
            openPrinter(false, true, abrir({ null }, { WriteNotStarted() }), {}).write(byteArrayOf(3))
        }
        // An ordinary IOException counts as a write that began, so it is thrown without switching.
        assertThrows(IOException::class.java) { openPrinter(false, true, abrir({ null }, { IOException() }), {}).write(byteArrayOf(4)) }
    }

    @Test
    fun caracteristicaBlePrefereImpressoraConhecidaESemResposta() {
        fun uuid(curto: String) = UUID.fromString("0000$curto-0000-1000-8000-00805f9b34fb")
        val desconhecido = uuid("1234")
        // Index 2 wins: the writable ff02 characteristic is preferred over a writable aaaa under
        // ff00 and over a read-only ff02.
        assertEquals(2, chooseBleCharacteristic(listOf(
            BleCharacteristic(uuid("ff00"), uuid("aaaa"), PROPERTY_WRITE), BleCharacteristic(desconhecido, uuid("ff02"), PROPERTY_READ),
            BleCharacteristic(desconhecido, uuid("ff02"), PROPERTY_WRITE),
        )))
        // A writable 2af1 under 18f0 is preferred over ff02.
        assertEquals(1, chooseBleCharacteristic(listOf(
            BleCharacteristic(desconhecido, uuid("ff02"), PROPERTY_WRITE), BleCharacteristic(uuid("18f0"), uuid("2af1"), PROPERTY_WRITE),
        )))
        // With no listed pair present, the characteristic with write-without-response is taken.
        assertEquals(0, chooseBleCharacteristic(listOf(
            BleCharacteristic(desconhecido, uuid("aaaa"), PROPERTY_WRITE_NO_RESPONSE), BleCharacteristic(desconhecido, uuid("bbbb"), PROPERTY_WRITE),
        )))
        // Writable unknown characteristics without write-without-response are refused as an
        // unrecognised printer, and so is a lone read-only one.
        assertThrows(BlePrinterNotRecognized::class.java) {
            chooseBleCharacteristic(listOf(BleCharacteristic(desconhecido, uuid("aaaa"), PROPERTY_WRITE), BleCharacteristic(desconhecido, uuid("bbbb"), PROPERTY_WRITE)))
        }
        assertThrows(BlePrinterNotRecognized::class.java) { chooseBleCharacteristic(listOf(BleCharacteristic(desconhecido, uuid("ff02"), PROPERTY_READ))) }
    }

    @Test
    fun blocosBleSeguemAMtu() {
        fun blocos(tamanho: Int, mtu: Int) = mutableListOf<Int>().also { lista -> writeBleBlocks(ByteArray(tamanho) { it.toByte() }, mtu) { lista += it.size } }
        // Each block holds MTU minus 3 bytes: 400 bytes at MTU 185 give 182, 182 and 36.
        assertEquals(listOf(182, 182, 36), blocos(400, 185))
        // Blocks are capped at 512 even when MTU minus 3 is larger: 600 bytes at MTU 600 give 512
        // and 88.
        assertEquals(listOf(512, 88), blocos(600, 600))
        // Empty input writes nothing, and MTU 22 is refused.
        assertEquals(emptyList<Int>(), blocos(0, 23))
        assertThrows(IllegalArgumentException::class.java) { blocos(1, 22) }
        val partes = mutableListOf<Byte>()
        writeBleBlocks(ByteArray(45) { it.toByte() }, 23) { partes += it.toList() }
        // Blocks arrive in order and together rebuild the input.
        assertEquals((0 until 45).map { it.toByte() }, partes)
    }

    @Test
    fun turnoFiltraAmostrasPorTempoDistanciaEValidade() {
        val agora = 10_000_000L
        val turno = TurnoGps().apply { configurar(true, true) }
        val base = AmostraGps(-23.55, -46.63, 10.0, agora - 60_000)
        turno.receber(base, agora)
        assertEquals(base, turno.paraEnviar(agora))
        // About one metre of latitude in degrees, so 12 * metro moves a sample 12 m north.
        val metro = 1.0 / 111_195
        // None of these replaces base: the one 12 m away after 10 s, the one 1 ms older, or the
        // one with zero accuracy.
        turno.receber(base.copy(lat = base.lat + 12 * metro, horario = base.horario + 10_000), agora)
        turno.receber(base.copy(horario = base.horario - 1), agora)
        turno.receber(base.copy(precisao = 0.0, horario = base.horario + 40_000), agora)
        assertEquals(base, turno.paraEnviar(agora))
        val longe = base.copy(lat = base.lat + 40 * metro, horario = base.horario + 10_000)
        turno.receber(longe, agora)
        // A sample 40 m away after 10 s does replace it.
        assertEquals(longe, turno.paraEnviar(agora))
        // Confirming a sample other than the pending one leaves the pending one in place.
        turno.confirmar(base)
        assertEquals(longe, turno.paraEnviar(agora))
        val tarde = longe.copy(horario = longe.horario + 35_000)
        turno.receber(tarde, agora)
        // A sample 35 s later is taken even though it has not moved.
        assertEquals(tarde, turno.paraEnviar(agora))
        // Twenty minutes on, the pending sample is too old to send.
        assertNull(turno.paraEnviar(agora + 20 * 60_000))
        turno.configurar(true, false)
        turno.configurar(true, true)
        // Turning the shift off and on again drops the pending sample.
        assertNull(turno.paraEnviar(agora))
    }

    @Test
    fun codigoDeLoginVemDoFragmentoOuDoCaminho() {
        val codigo = "Ab_-".repeat(10) + "xyz"
        // The code is 43 characters from the URL-safe alphabet, taken from the fragment of the
        // https login page or from the path of the painel-app link.
        assertEquals(codigo, PainelLinks.codigoLogin("https://www.painel.example/app/login#$codigo"))
        assertEquals(codigo, PainelLinks.codigoLogin("painel-app://login/$codigo"))
        // Refused: a query, one character too many, another host, a fragment after the app link,
        // plain http, a short code, and a character outside the alphabet.
        for (ruim in listOf("https://www.painel.example/app/login?x=1#$codigo", "https://www.painel.example/app/login#${codigo}a",
            "https://outro.example/app/login#$codigo", "painel-app://login/$codigo#x", "http://www.painel.example/app/login#$codigo",
            "painel-app://login/abc", "painel-app://login/${codigo.dropLast(1)}!")) {
            assertNull(ruim, PainelLinks.codigoLogin(ruim))
        }
    }
}
