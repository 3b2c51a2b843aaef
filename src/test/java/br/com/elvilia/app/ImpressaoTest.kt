/*
 * Robolectric tests of the printing side: pairing a shop, choosing printer, width and character
 * size, the test print, and the queue loop that fetches jobs, prints them and reports results.
 * Tests either start PrintService with a hand-built intent through servico or replay the intent
 * the settings screen started through pedidoDaTela. Both paths go through rodar, which waits for
 * the service's background work before any assertion. Printed bytes are read from the RFCOMM
 * socket sink of a bonded device named "Termica", and results are read from the server's
 * "recebidos" route.
 */
package br.com.elvilia.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.widget.Spinner
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ImpressaoTest {
    private val app get() = Apoio.app
    private val loja = "padaria-do-ze-1a2b"
    private val endereco = "00:11:22:33:44:55"

    @Before
    fun preparar() {
        Apoio.preparar()
        Apoio.permitirBluetooth()
    }

    /** Roda o PrintService como o Android faria e espera o trabalho dele terminar. */
    private fun rodar(pedido: Intent) {
        Robolectric.buildService(PrintService::class.java, pedido).create().startCommand(0, 1)
        // Reads PrintService's static worker executor and blocks until an empty task submitted to
        // it has run, then drains the main looper so that status updates posted back become
        // visible.
        val worker = PrintService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(null)
        (worker as ExecutorService).submit {}.get()
        Apoio.esperar { true }
    }

    /** Roda o PrintService que a tela pediu com esta ação. */
    private fun pedidoDaTela(acao: String?) {
        // nextStartedService pops from a queue, so services the screen started with other actions
        // are discarded. If none has this action, it eventually returns null and pedido.action
        // throws.
        var pedido = shadowOf(app).nextStartedService
        while (pedido.action != acao) pedido = shadowOf(app).nextStartedService
        rodar(pedido)
    }

    private fun servico(acao: String?, extras: Intent.() -> Unit = {}) =
        rodar(Intent(app, PrintService::class.java).setAction(acao).putExtra("endpoint", ORIGEM).putExtra("loja", loja).apply(extras))

    private fun vincularLoja() {
        // The service receives only the code field parsed from the server's JSON, not the whole
        // JSON.
        val codigo = PairCode.parse(Apoio.codigo(loja, "impressao")).code
        servico("vincular") { putExtra("codigo", codigo) }
    }

    private fun impressora(tipo: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC): BluetoothDevice {
        val adaptador = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The printer list and the print path read an enabled adapter and a bonded device; the
        // device type decides whether BLE is offered.
        shadowOf(adaptador).setEnabled(true)
        return adaptador.getRemoteDevice(endereco).also {
            shadowOf(it).setName("Termica")
            shadowOf(it).setType(tipo)
            shadowOf(adaptador).setBondedDevices(setOf(it))
        }
    }

    private fun configurar() = servico("configurar") { putExtra("address", endereco) }

    /** Bytes que chegaram ao soquete RFCOMM da impressora. */
    private fun impresso(dispositivo: BluetoothDevice): ByteArray {
        // Reads whatever bytes are waiting for this device. Reading consumes them, so a later call
        // returns only bytes written since.
        val saida = shadowOf(dispositivo.createRfcommSocketToServiceRecord(null)).outputStreamSink
        return ByteArray(saida.available()).also { saida.read(it) }
    }

    /** Resultados que o servidor recebeu destes trabalhos. */
    private fun resultados(vararg ids: String) = Apoio.stub("recebidos").getAsJsonArray("resultados").map { it.asJsonObject }
        .map { it.get("id").asString to it.get("estado").asString }.filter { it.first in ids }

    /**
     * Builds and sets up the settings screen, then drains the main looper so its first load has
     * run.
     */
    private fun tela(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { Apoio.esperar { true } }

    private fun vincular(tela: ActivityController<MainActivity>, codigo: String) {
        tela.get().digitar(codigo)
        tela.get().botao("Vincular").performClick()
        pedidoDaTela("vincular")
    }

    @Test
    fun vinculaPelaTelaDeAjustes() {
        val codigo = Apoio.codigo(loja, "impressao")
        val tela = tela()
        vincular(tela, codigo)
        tela.pause().resume()
        Apoio.esperar { true }
        val textos = tela.get().textos()
        // contains is used because the status line can carry more text around this message.
        assertTrue(textos.toString(), textos.any { it.contains("Vinculado à Padaria Do Ze. Aguardando consulta.") })
        val guardados = StateStore(app).load { it }
        assertEquals(listOf(loja), guardados.map { it.shop })
        val arquivo = app.noBackupFilesDir.resolve("fila.gcm").readBytes().decodeToString()
        // The queue file fila.gcm must not contain the shop secret as plain text.
        assertFalse(arquivo.contains(guardados.single().secret))

        // A pairing code works only once: reusing it leaves the invalid-link message as the
        // service status.
        vincular(tela, codigo)
        assertEquals(pairingMessage(InvalidLink()), PrintService.status)
    }

    @Test
    fun escolheImpressoraLarguraELetra() {
        impressora(BluetoothDevice.DEVICE_TYPE_DUAL)
        vincularLoja()
        val tela = tela()
        tela.get().botao("Configurar impressora").performClick()
        // The dialog's three spinners in layout order: device, paper width, character size.
        val (lista, largura, letra) = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.todas().filterIsInstance<Spinner>()
        // A dual-mode device is listed twice, the classic entry first and marked as recommended.
        assertEquals(listOf("Termica · Clássico (recomendado)", "Termica · BLE"), (0 until lista.count).map { lista.getItemAtPosition(it).toString() })
        lista.setSelection(1)
        largura.setSelection(1)
        letra.setSelection(2)
        Apoio.confirmar()
        pedidoDaTela("configurar")
        // Device entry 1 is the BLE one, width entry 1 is 80 mm and size entry 2 is "grande"; all
        // four values land in the saved PrinterConfig.
        assertEquals(PrinterConfig(endereco, true, 80, "grande"), StateStore(app).load { it }.single().printer)
    }

    @Test
    fun imprimeViaDeTeste() {
        val dispositivo = impressora()
        vincularLoja()
        val tela = tela()
        tela.get().botao("Imprimir teste").performClick()
        Apoio.confirmar()
        pedidoDaTela("teste")
        // Without a saved printer, the test print fails with the PrinterNotSaved message.
        assertEquals(printerMessage(PrinterNotSaved()), PrintService.status)

        configurar()
        tela.get().botao("Imprimir teste").performClick()
        Apoio.confirmar()
        pedidoDaTela("teste")
        assertEquals("Via de teste enviada. Confira o papel.", PrintService.status)
        // The test print is a fixed text at 58 mm, default size, with no QR.
        assertEquals(Ticket.bytes("TESTE LUMORA\nAção, café e pão", 58).toList(), impresso(dispositivo).toList())
    }

    @Test
    fun imprimeCadaTrabalhoDaFilaUmaVez() {
        val dispositivo = impressora()
        vincularLoja()
        configurar()
        val id = Apoio.stub("trabalho", """{"loja":"$loja","conteudo":"Mesa 4\nPão","qr":["https://nfce.example/1"]}""").get("id").asString
        servico(null)
        // The queued job prints once at the default 58 mm width, with its NFC-e link as a QR code.
        assertEquals(Ticket.bytes("Mesa 4\nPão", 58, listOf("https://nfce.example/1")).toList(), impresso(dispositivo).toList())
        servico(null)
        // The second run prints nothing new, and only one "enviado" result reaches the server.
        assertEquals(0, impresso(dispositivo).size)
        assertEquals(listOf(id to "enviado"), resultados(id))
    }

    @Test
    fun posseVencidaInterrupcaoEFalhaNaoReimprimem() {
        val dispositivo = impressora()
        vincularLoja()
        configurar()
        // Uma posse que o servidor já trocou não imprime nada.
        val primeiro = Apoio.stub("trabalho", """{"loja":"$loja","conteudo":"Um"}""").get("id").asString
        val guardado = StateStore(app).load { it }.single()
        // Stores a job whose posse "velha" differs from the server's, as if the phone had received
        // it earlier.
        StateStore(app).save(listOf(guardado.copy(job = Job(primeiro, "velha", "Um"), phase = "recebido")))
        servico(null)
        assertEquals("Posse vencida. Nenhuma via enviada.", PrintService.shops.single().status)

        // O celular parou no meio do envio (fase enviando guardada): depois de reiniciar, só confere.
        val recebido = checkNotNull(HttpsPrintServer().post(guardado, "consultar", mapOf("letra" to "normal")).job)
        HttpsPrintServer().post(guardado, "iniciar", mapOf("id" to recebido.id, "posse" to recebido.posse))
        StateStore(app).save(listOf(guardado.copy(job = recebido, phase = "enviando")))
        servico(null)
        // A job found in "enviando" after a restart is not printed again.
        assertEquals(0, impresso(dispositivo).size)

        // A impressora falha no meio do envio: a via fica para conferir.
        val segundo = Apoio.stub("trabalho", """{"loja":"$loja","conteudo":"Dois"}""").get("id").asString
        // Closing the sink makes the next write fail, like a printer dropping mid-send.
        shadowOf(dispositivo.createRfcommSocketToServiceRecord(null)).outputStreamSink.close()
        servico(null)
        // Both the interrupted job and the failed one end as "conferir", leaving the paper to be
        // checked by a person.
        assertEquals(listOf(primeiro to "conferir", segundo to "conferir"), resultados(primeiro, segundo))

        // Um resultado que o servidor recusa (posse trocada) não prende a fila da loja.
        StateStore(app).save(listOf(guardado.copy(job = Job(segundo, "velha", "Dois"), phase = "enviado")))
        servico(null)
        // The refused result is dropped and the stored job and phase are cleared, so the shop's
        // queue can go on.
        assertEquals(null to "", StateStore(app).load { it }.single().let { it.job to it.phase })
    }

    @Test
    fun desvinculaImpressao() {
        vincularLoja()
        val tela = tela()
        tela.get().botao("Desvincular impressão").performClick()
        Apoio.confirmar()
        pedidoDaTela("desvincular")
        tela.pause().resume()
        Apoio.esperar { true }
        assertFalse("Padaria Do Ze" in tela.get().textos())
        // Unpairing removes the shop from the screen and from the encrypted store.
        assertEquals(emptyList<State>(), StateStore(app).load { it })
    }
}
