/*
 * Robolectric tests of PainelActivity, the WebView shell around the panel site. They cover how
 * link taps are routed (kept in the WebView, opened outside, or blocked) and how the page's
 * "abrir" message opens the settings screen limited to the session's shops. They also cover Google
 * login completed in the browser and returned through a painel-app link, camera photos offered to
 * file inputs through the app's content provider, and downloads saved through a document picker.
 * Each test builds the activity through abrir, optionally after setting a session cookie that the
 * "sessao" route issued for ORIGEM.
 */
package br.com.elvilia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewProvider
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.lang.reflect.Proxy
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PainelTest {
    private val app get() = Apoio.app
    private lateinit var controle: ActivityController<PainelActivity>
    private val painel get() = controle.get()
    /**
     * Looks the WebView up again on each access; single() requires exactly one in the window.
     */
    private val web get() = painel.window.decorView.todas().filterIsInstance<WebView>().single()

    @Before
    fun preparar() {
        Apoio.preparar()
    }

    private fun abrir(cookieDeSessao: Boolean = false) {
        if (cookieDeSessao) {
            // This session lists loja-a for printing and no delivery shops.
            val sessao = Apoio.stub("sessao", """{"impressao":["loja-a"],"entregas":[]}""").get("cookie").asString
            CookieManager.getInstance().setCookie(ORIGEM, sessao)
        }
        controle = Robolectric.buildActivity(PainelActivity::class.java).setup()
    }

    /** Um clique do usuário num link da página. */
    private fun clicar(url: String): Boolean = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        // Main frame plus a gesture makes this look like a user tapping a link. The result is true
        // when the app handled the URL itself and false when the WebView should load it.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun ajustesDoPainelAbremATelaSoComAsLojasPermitidas() {
        // Two shops are paired locally, but only loja-a is allowed by the session.
        StateStore(app).save(listOf("loja-a", "loja-b").map { State(endpoint = ORIGEM, shop = it, secret = "s") })
        abrir(cookieDeSessao = true)
        // Runs the page-loaded callbacks first, so the app treats the page as ready before the
        // settings page is requested.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl("$ORIGEM/admin/ajustes")
        Apoio.esperar { shadowOf(web).createdPorts.isNotEmpty() }
        // A página responde pelo canal que o app lhe entregou.
        shadowOf(web).createdPorts.last()[1].postMessage(WebMessage("abrir"))
        Apoio.esperar { shadowOf(painel).peekNextStartedActivity() != null }
        val pedido = shadowOf(painel).nextStartedActivity
        // The intent carries the panel origin, which the settings screen uses to show only the
        // shops the session allows.
        assertEquals(ORIGEM, pedido.getStringExtra("origemPainel"))
        val tela = Robolectric.buildActivity(MainActivity::class.java, pedido).setup().get()
        Apoio.esperar { true }
        assertTrue(tela.textos().toString(), "Loja A" in tela.textos())
        assertFalse("Loja B" in tela.textos())
    }

    @Test
    fun paginasDoPainelFicamExternasSaemEOResteEBloqueado() {
        abrir()
        // A page of the panel's own origin stays inside the WebView.
        assertFalse(clicar("$ORIGEM/admin/pedidos"))
        for (fora in listOf("tel:+5511999990000", "https://mapas.example/rota")) {
            assertTrue(clicar(fora))
            val aberto = shadowOf(painel).nextStartedActivity
            // tel: links and other hosts open outside the app through ACTION_VIEW.
            assertEquals(Intent.ACTION_VIEW to fora, aberto.action to aberto.dataString)
        }
        // The panel host over plain http is handled, but nothing is started and a toast explains
        // the block.
        assertTrue(clicar("http://app.painel.example/admin/"))
        assertNull(shadowOf(painel).nextStartedActivity)
        assertEquals("Este endereço foi bloqueado pelo aplicativo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun entraComGoogleNoNavegadorEVoltaComOCodigo() {
        abrir()
        val enviados = mutableListOf<Pair<String, String>>()
        val original = ReflectionHelpers.getField<WebViewProvider>(web, "mProvider")
        // Wraps the WebView's provider in a proxy that records postUrl calls before forwarding
        // every call, so the code exchange can be checked without a network.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, metodo, args ->
            if (metodo.name == "postUrl") enviados += args[0] as String to String(args[1] as ByteArray)
            metodo.invoke(original, *(args ?: emptyArray()))
        })
        assertTrue(clicar("$ORIGEM/api/auth/google/inicio?entregador=1"))
        val google = shadowOf(painel).nextStartedActivity.data!!
        val verificador = app.getSharedPreferences("painel_login", 0).getString("verificador", null)!!
        val desafio = MessageDigest.getInstance("SHA-256").digest(verificador.toByteArray())
        // The browser URL carries, in its "android" parameter, the SHA-256 of the stored verifier
        // in unpadded URL-safe Base64.
        assertEquals(Base64.encodeToString(desafio, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), google.getQueryParameter("android"))
        // 43 characters, the length PainelLinks.codigoLogin accepts.
        val codigo = "c".repeat(43)
        controle.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("painel-app://login/$codigo")))
        Apoio.esperar { enviados.isNotEmpty() }
        // The verifier is also set as a __Host- cookie for the panel origin, and the code is
        // posted form-encoded to the trocar route.
        assertTrue(CookieManager.getInstance().getCookie(ORIGEM).contains("__Host-elvilia_android=$verificador"))
        assertEquals(listOf("$ORIGEM/api/auth/android/trocar" to "codigo=$codigo"), enviados)

        // Um login que passou do prazo é recusado.
        assertTrue(clicar("$ORIGEM/api/auth/google/inicio"))
        // An expiry 1 ms after the epoch is always in the past.
        app.getSharedPreferences("painel_login", 0).edit().putLong("expira", 1L).commit()
        controle.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("painel-app://login/$codigo")))
        assertEquals("O login expirou. Entre novamente no painel.", ShadowToast.getTextOfLatestToast())
        // The expired login posts nothing, so the first post is still the only one recorded.
        assertEquals(1, enviados.size)
    }

    @Test
    fun anexaFotoTiradaPelaCamera() {
        abrir()
        var anexos: Array<Uri>? = null
        shadowOf(web).webChromeClient.onShowFileChooser(web, { anexos = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        // With capture enabled and an image type, the chooser opens the camera directly and gives
        // it a content URI to write to.
        val camera = shadowOf(painel).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val foto = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(foto)!!.use { it.write("jpeg".toByteArray()) }
        app.contentResolver.query(foto, null, null, null, null)!!.use {
            it.moveToFirst()
            // The app's provider reports the URI's last segment as the name and the written size,
            // 4 bytes.
            assertEquals(foto.lastPathSegment to 4L, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) to it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals("jpeg", app.contentResolver.openInputStream(foto)!!.use { it.readBytes().decodeToString() })
        shadowOf(painel).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(foto), anexos)
        // A path the provider never handed out cannot be opened.
        assertThrows(FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.parse("content://br.com.elvilia.app.fotos-painel/foto.jpg"))
        }
    }

    @Test
    fun baixaArquivoDoPainel() {
        abrir(cookieDeSessao = true)
        Apoio.stub("arquivo", """{"nome":"relatorio.csv","conteudo":"a;b\n1;2"}""")
        shadowOf(web).downloadListener.onDownloadStart("$ORIGEM/arquivos/relatorio.csv", "", "attachment; filename=relatorio.csv", "text/csv", 7)
        val salvar = shadowOf(painel).nextStartedActivityForResult
        // The save dialog is titled with the file name taken from Content-Disposition.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "relatorio.csv", salvar.intent.action to salvar.intent.getStringExtra(Intent.EXTRA_TITLE))
        val destino = Uri.parse("content://documentos.example/relatorio.csv")
        val saida = ByteArrayOutputStream()
        // Registering an output stream for the chosen URI lets the test read what the app writes
        // there.
        shadowOf(app.contentResolver).registerOutputStream(destino, saida)
        shadowOf(painel).receiveResult(salvar.intent, Activity.RESULT_OK, Intent().setData(destino))
        Apoio.esperar { ShadowToast.getTextOfLatestToast() == "Arquivo salvo." }
        // The saved bytes match what the "arquivo" route served.
        assertEquals("a;b\n1;2", saida.toString())
    }
}
