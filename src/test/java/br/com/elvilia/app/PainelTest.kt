package br.com.elvilia.app

import android.webkit.CookieManager
import android.webkit.WebMessage
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PainelTest {
    private val app get() = Apoio.app

    @Before
    fun preparar() = Apoio.preparar()

    private fun PainelActivity.web() = window.decorView.todas().filterIsInstance<WebView>().single()

    @Test
    fun ajustesDoPainelAbremATelaSoComAsLojasPermitidas() {
        StateStore(app).save(listOf("loja-a", "loja-b").map { State(endpoint = ORIGEM, shop = it, secret = "s") })
        val cookie = Apoio.stub("sessao", """{"impressao":["loja-a"],"entregas":[]}""").get("cookie").asString
        CookieManager.getInstance().setCookie(ORIGEM, cookie)
        val painel = Robolectric.buildActivity(PainelActivity::class.java).setup().get()
        val web = painel.web()
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl("$ORIGEM/admin/ajustes")
        Apoio.esperar { shadowOf(web).createdPorts.isNotEmpty() }
        // A página responde pelo canal que o app lhe entregou.
        shadowOf(web).createdPorts.last()[1].postMessage(WebMessage("abrir"))
        Apoio.esperar { shadowOf(painel).peekNextStartedActivity() != null }
        val pedido = shadowOf(painel).nextStartedActivity
        assertEquals(ORIGEM, pedido.getStringExtra("origemPainel"))
        val tela = Robolectric.buildActivity(MainActivity::class.java, pedido).setup().get()
        Apoio.esperar { true }
        assertTrue(tela.textos().toString(), "Loja A" in tela.textos())
        assertFalse("Loja B" in tela.textos())
    }
}
