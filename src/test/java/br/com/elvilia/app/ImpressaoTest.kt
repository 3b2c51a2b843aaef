package br.com.elvilia.app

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

@RunWith(RobolectricTestRunner::class)
class ImpressaoTest {
    private val app get() = Apoio.app

    @Before
    fun preparar() {
        Apoio.preparar()
        Apoio.permitirBluetooth()
    }

    /** Roda, como o Android faria, o PrintService que a tela pediu com esta ação. */
    private fun servico(acao: String?) {
        val anterior = PrintService.status
        var pedido = shadowOf(app).nextStartedService
        while (pedido.action != acao) pedido = shadowOf(app).nextStartedService
        Robolectric.buildService(PrintService::class.java, pedido).create().startCommand(0, 1)
        Apoio.esperar { PrintService.status != anterior }
    }

    private fun vincular(tela: ActivityController<MainActivity>, codigo: String) {
        tela.get().digitar(codigo)
        tela.get().botao("Vincular").performClick()
        servico("vincular")
    }

    @Test
    fun vinculaPelaTelaDeAjustes() {
        val codigo = Apoio.codigo("padaria-do-ze-1a2b", "impressao")
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        vincular(tela, codigo)
        tela.pause().resume()
        Apoio.esperar { true }
        val textos = tela.get().textos()
        assertTrue(textos.toString(), textos.any { it.contains("Vinculado à Padaria Do Ze. Aguardando consulta.") })
        val guardados = StateStore(app).load { it }
        assertEquals(listOf("padaria-do-ze-1a2b"), guardados.map { it.shop })
        val arquivo = app.noBackupFilesDir.resolve("fila.gcm").readBytes().decodeToString()
        assertFalse(arquivo.contains(guardados.single().secret))

        vincular(tela, codigo)
        assertEquals(pairingMessage(InvalidLink()), PrintService.status)
    }
}
