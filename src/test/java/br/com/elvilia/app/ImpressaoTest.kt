package br.com.elvilia.app

import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun View.todas(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).todas() } else emptyList()

fun MainActivity.botao(texto: String) = window.decorView.todas().filterIsInstance<Button>().first { it.text == texto }

@RunWith(RobolectricTestRunner::class)
class ImpressaoTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun preparar() {
        Apoio.preparar()
        Apoio.permitirBluetooth()
    }

    /** Cola o código no campo, toca em Vincular e roda o PrintService que a tela pediu. */
    private fun vincular(tela: ActivityController<MainActivity>, codigo: String) {
        val anterior = PrintService.status
        tela.get().window.decorView.todas().filterIsInstance<EditText>().single().setText(codigo)
        tela.get().botao("Vincular").performClick()
        var pedido = shadowOf(app).nextStartedService
        while (pedido.action != "vincular") pedido = shadowOf(app).nextStartedService
        Robolectric.buildService(PrintService::class.java, pedido).create().startCommand(0, 1)
        Apoio.esperar { PrintService.status != anterior }
    }

    @Test
    fun vinculaPelaTelaDeAjustes() {
        val codigo = Apoio.stub("codigo", """{"loja":"padaria-do-ze-1a2b","papel":"impressao"}""").toString()
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        vincular(tela, codigo)
        tela.pause().resume()
        Apoio.esperar { true }
        val textos = tela.get().window.decorView.textos()
        assertTrue(textos.toString(), textos.any { it.contains("Vinculado à Padaria Do Ze. Aguardando consulta.") })
        val guardados = StateStore(app).load { it }
        assertEquals(listOf("padaria-do-ze-1a2b"), guardados.map { it.shop })
        val arquivo = app.noBackupFilesDir.resolve("fila.gcm").readBytes().decodeToString()
        assertFalse(arquivo.contains(guardados.single().secret))

        vincular(tela, codigo)
        assertEquals(pairingMessage(InvalidLink()), PrintService.status)
    }
}
