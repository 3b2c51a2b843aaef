/*
 * Hosts the panel web app in a WebView and connects it to Android features the page cannot reach
 * by itself. Every navigation, request and download is classified with PainelLinks.destino: panel
 * addresses stay in the WebView, and main-frame addresses outside it go to the Google login flow,
 * to an outside app, or are refused. The login runs across launches: iniciarGoogle stores a
 * verifier, origin and expiry in preferences, receberLogin consumes them when the browser returns
 * a VIEW intent, and onPageFinished clears them once the exchange page finishes. The page counter
 * pagina and the flag paginaFalhou are shared by all callbacks, so background session queries and
 * message ports from an earlier page are ignored. Uploads, camera capture and saves go out through
 * startActivityForResult with the ARQUIVO, CAMERA and SALVAR codes and come back through
 * onActivityResult.
 */
package br.com.elvilia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Insets
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class PainelActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var menu: Button
    /**
     * Pending upload callback from the page. onShowFileChooser answers any earlier one with null
     * before replacing it, and concluirEnvio answers it and sets it back to null.
     */
    private var escolher: ValueCallback<Array<Uri>?>? = null
    /**
     * Content URI of the file that the current camera capture writes to. concluirEnvio deletes
     * that file unless it was returned to the page, then clears this field.
     */
    private var foto: Uri? = null
    /**
     * True from the moment a save is being prepared until limparDownload runs. While it is set,
     * the download listener ignores new downloads.
     */
    private var salvando = false
    /**
     * Only one of urlDownload and blobDownload is filled before the document picker opens: the URL
     * for a direct HTTPS download, or the bytes already read from a blob.
     */
    private var urlDownload: String? = null
    private var blobDownload: ByteArray? = null
    /**
     * Verifier of the login exchange in flight. While it is non-null, receberLogin starts no
     * second exchange, and onPageFinished reads it once and then clears it.
     */
    private var trocaLogin: String? = null
    /**
     * Incremented on every page start. Asynchronous work captures this value and discards its
     * result if the value has changed by the time it finishes.
     */
    private var pagina = 0
    private var paginaFalhou = false
    /**
     * Native end of the message channel handed to the current page. It is closed on every page
     * start, so replies from an older page stop arriving.
     */
    private var portaAjustes: WebMessagePort? = null
    private var abrindoAjustes = false
    /**
     * Null until the session state is known. True hides the options button.
     */
    private var sessao: Boolean? = null
    /**
     * Camera photos are created here, and tirarFoto exposes them as content URIs under
     * autoridadeFotos.
     */
    private val pastaFotos get() = File(cacheDir, "fotos-painel")
    private val autoridadeFotos get() = "$packageName.fotos-painel"
    /**
     * Holds the pending login entries "verificador", "origem" and "expira", which are cleared once
     * the exchange succeeds or expires.
     */
    private val login get() = getSharedPreferences("painel_login", MODE_PRIVATE)
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        // Removes photos whose last change is more than 24 * 60 * 60 * 1000 = 86,400,000 ms ago,
        // such as files left behind by captures that were never finished.
        pastaFotos.listFiles()?.filter {
            System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L
        }?.forEach { it.delete() }
        val raiz =
            LinearLayout(this)
                .apply { orientation = LinearLayout.VERTICAL }
        // Gives null when there are no cookies for the home address, and false when cookies exist
        // but none of them is the session cookie. For example, "a=1; x=2" splits into "a=1" and "
        // x=2", and trimStart removes the leading space before the prefix is compared.
        sessao =
            CookieManager.getInstance().getCookie(BuildConfig.PAINEL_HOME)?.split(';')?.any { c ->
                c.trimStart().startsWith("__Host-elvilia_sessao=")
            }
        menu =
            Button(this).apply {
                text = "Opções do aplicativo"
                visibility = if (sessao == true) View.GONE else View.VISIBLE
                setOnClickListener {
                    PopupMenu(this@PainelActivity, this).apply {
                        // This check runs on every click, so the MainActivity entry follows the
                        // latest value of sessao.
                        if (sessao != true) {
                            menu.add("Impressão, vínculos e turno de GPS").setOnMenuItemClickListener {
                                startActivity(Intent(this@PainelActivity, MainActivity::class.java))
                                true
                            }
                        }
                        menu.add("Recarregar painel").setOnMenuItemClickListener {
                            val atual = web.url?.let(Uri::parse)
                            // With no current URL, or when the page is the exchange endpoint
                            // reached by the postUrl in receberLogin, the home page is loaded
                            // instead of reloading that endpoint.
                            if (atual == null || atual.path == "/api/auth/android/trocar") {
                                web.loadUrl(BuildConfig.PAINEL_HOME)
                            } else {
                                web.reload()
                            }
                            true
                        }
                        show()
                    }
                }
        }
        raiz.addView(menu)
        web = WebView(this)
        // A height of 0 with weight 1 makes the WebView take all the space below the button.
        raiz.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, the root is padded by the system bars and the display cutout. The
            // bottom padding uses the larger of the bar inset and the keyboard inset, so a 48 px
            // bar with a 900 px keyboard gives 900, and the page stays above the keyboard.
            raiz.setOnApplyWindowInsetsListener { view, barras ->
                val areas =
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout()
                val teclado = WindowInsets.Type.ime()
                val seguranca = barras.getInsets(areas)
                val margemTeclado = barras.getInsets(teclado)
                view.setPadding(
                    seguranca.left,
                    seguranca.top,
                    seguranca.right,
                    maxOf(seguranca.bottom, margemTeclado.bottom),
                )
                // Hands the children insets with these types set to zero, so they do not apply the
                // same space a second time. If the builder throws, the original insets are passed
                // on unchanged.
                runCatching {
                    WindowInsets.Builder(barras)
                        .setDisplayCutout(null)
                        .setInsets(areas or teclado, Insets.NONE)
                        .build()
                }.getOrDefault(barras)
            }
        }
        setContentView(raiz)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webViewClient =
            object : WebViewClient() {
                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?,
                ) {
                    // A new page gets a new number and a clean failure flag. The previous page's
                    // settings port is closed and the reentry guard is reset.
                    pagina += 1
                    paginaFalhou = false
                    portaAjustes?.close()
                    portaAjustes = null
                    abrindoAjustes = false
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    pedido: WebResourceRequest,
                ): Boolean {
                    val url = pedido.url.toString()
                    // Panel addresses load normally. Sub-frame navigations to any other address
                    // are cancelled without a message. Main-frame ones go to the Google login flow
                    // or an outside app, or are refused with a message.
                    val destino = PainelLinks.destino(url)
                    if (destino == PainelLinks.Destino.PAINEL) return false
                    if (!pedido.isForMainFrame) return true
                    when (destino) {
                        PainelLinks.Destino.GOOGLE -> iniciarGoogle(pedido.url)
                        PainelLinks.Destino.EXTERNO -> abrirFora(pedido.url)
                        else -> mensagem("Este endereço foi bloqueado pelo aplicativo.")
                    }
                    return true
                }

                override fun shouldInterceptRequest(
                    view: WebView,
                    pedido: WebResourceRequest,
                ): WebResourceResponse? {
                    // A second check on main-frame loads: any main-frame address that is not
                    // classified as PAINEL gets a local 403 plain-text response instead of network
                    // content.
                    if (!pedido.isForMainFrame || PainelLinks.destino(pedido.url.toString()) == PainelLinks.Destino.PAINEL) return null
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        403,
                        "Forbidden",
                        emptyMap(),
                        "Endereço bloqueado.".byteInputStream(),
                    )
                }

                override fun onReceivedError(
                    view: WebView,
                    pedido: WebResourceRequest,
                    erro: WebResourceError,
                ) {
                    // Only main-frame errors count. The pending exchange is abandoned,
                    // paginaFalhou makes atualizarMenu and consultarSessao discard their work for
                    // this page, and the button is shown so that Recarregar painel can be reached.
                    if (pedido.isForMainFrame) {
                        trocaLogin = null
                        paginaFalhou = true
                        menu.visibility = View.VISIBLE
                        mensagem("Não foi possível abrir o painel. Confira a conexão e use Recarregar painel.")
                    }
                }

                override fun onPageFinished(
                    view: WebView,
                    url: String,
                ) {
                    // Writes cookies to storage so that a session set by this page survives the
                    // process.
                    CookieManager.getInstance().flush()
                    // Skips the menu update when the page failed, or when the finished URL is no
                    // longer the view's current one.
                    if (!paginaFalhou && view.url == url) atualizarMenu(url)
                    // Runs only after an exchange was posted. The verifier is consumed once, and
                    // the stored login is cleared only if it still matches and
                    // PainelLinks.trocaConcluida accepts this URL for the stored origin. Clearing
                    // the history keeps Back from returning to the exchange request.
                    val codigo = trocaLogin ?: return
                    trocaLogin = null
                    val origem = login.getString("origem", null) ?: return
                    if (codigo == login.getString("verificador", null) && PainelLinks.trocaConcluida(origem, url)) {
                        login.edit().clear().apply()
                        view.clearHistory()
                    }
                }
            }
        web.webChromeClient =
            object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView,
                    callback: ValueCallback<Array<Uri>?>,
                    parametros: FileChooserParams,
                ): Boolean {
                    escolher?.onReceiveValue(null)
                    escolher = callback
                    val seletor = { iniciarSeletor(parametros.createIntent(), ARQUIVO) }
                    // When no accepted type starts with "image/", the system chooser opens. When
                    // capture is requested, the camera opens directly. Otherwise the user chooses
                    // between the two, and cancelling the dialog answers the page with null.
                    if (parametros.acceptTypes.none { it.startsWith("image/") }) {
                        seletor()
                    } else if (parametros.isCaptureEnabled) {
                        tirarFoto()
                    } else {
                        AlertDialog
                            .Builder(this@PainelActivity)
                            .setTitle("Anexar imagem")
                            .setItems(arrayOf("Escolher arquivo", "Tirar foto")) { _, indice ->
                                if (indice == 0) seletor() else tirarFoto()
                            }
                            .setOnCancelListener { concluirEnvio(null) }
                            .show()
                    }
                    return true
                }
            }
        web.setDownloadListener { url, _, disposicao, mime, _ ->
            if (salvando) return@setDownloadListener
            when (PainelLinks.destino(url)) {
                PainelLinks.Destino.PAINEL -> {
                    urlDownload = url
                    escolherDestino(url, disposicao, mime)
                }

                else -> {
                    if (url.startsWith("blob:https://")) {
                        prepararBlob(url, disposicao, mime)
                    } else {
                        mensagem("Este arquivo não pode ser baixado pelo aplicativo.")
                    }
                }
            }
        }
        // restoreState returns null when nothing could be restored. A login intent that is being
        // handled also skips the home load.
        val restaurado = estado != null && web.restoreState(estado) != null
        if (!receberLogin(intent) && !restaurado) web.loadUrl(BuildConfig.PAINEL_HOME)
    }

    /**
     * Asks the server about the session for panel pages only. The mode is "entregador" on the
     * phone-link page and "estado" everywhere else, and trimEnd lets "/admin/ajustes/" match
     * "/admin/ajustes".
     */
    private fun atualizarMenu(url: String) {
        if (PainelLinks.destino(url) != PainelLinks.Destino.PAINEL) return
        val uri = Uri.parse(url)
        val origem = "https://${uri.host}"
        val paginaAtual = pagina
        val caminho = uri.path?.trimEnd('/')
        val vincularCelular = caminho == "/admin/entregas/vincular-celular"
        val modo = if (vincularCelular) "entregador" else "estado"
        consultarSessao(origem, modo) { estado ->
            if (estado != null) sessao = estado.optBoolean("autenticado") && estado.optBoolean("ajustesAndroid")
            // A failed query leaves the button visible, even if sessao was already true.
            menu.visibility = if (sessao == true && estado != null) View.GONE else View.VISIBLE
            if (sessao == true && estado != null && (caminho == "/admin/ajustes" || vincularCelular)) {
                oferecerAjustes(origem, paginaAtual)
            }
        }
    }

    /**
     * Creates a message channel, keeps port 0, and transfers port 1 to the page. When the page
     * sends "abrir" on it, a fresh query with mode "1" decides whether MainActivity opens with the
     * returned "android" object, whether the page reloads as signed out, or whether an error is
     * shown.
     */
    private fun oferecerAjustes(
        origem: String,
        paginaAtual: Int,
    ) {
        portaAjustes?.close()
        val canais = web.createWebMessageChannel()
        portaAjustes = canais[0]
        canais[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(
                porta: WebMessagePort,
                mensagem: WebMessage,
            ) {
                // The message is accepted only from the current port, on the same page, with
                // exactly the text "abrir", and when no check is already running.
                if (portaAjustes == porta && pagina == paginaAtual && mensagem.data == "abrir" && !abrindoAjustes) {
                    abrindoAjustes = true
                    consultarSessao(origem, "1") { estado ->
                        abrindoAjustes = false
                        val ajustes = estado?.optJSONObject("android")
                        if (ajustes != null && estado != null && estado.optBoolean("autenticado")) {
                            startActivity(
                                Intent(this@PainelActivity, MainActivity::class.java)
                                    .putExtra("origemPainel", origem)
                                    .putExtra("ajustesPainel", ajustes.toString()),
                            )
                        } else if (estado != null && !estado.optBoolean("autenticado")) {
                            sessao = false
                            menu.visibility = View.VISIBLE
                            web.reload()
                        } else {
                            mensagem("Não foi possível verificar os ajustes. Confira a conexão e tente novamente.")
                        }
                    }
                }
            }
        })
        // The target origin limits delivery of the port to a page of that origin.
        web.postWebMessage(WebMessage("elvilia:ajustes-android", arrayOf(canais[1])), Uri.parse(origem))
    }

    /**
     * On a background thread, GETs origin/api/auth/eu?ajustesAndroid=modo with the WebView's
     * cookies and returns the JSON only when it has "ok" true. A non-200 status, a network or
     * parse error, or ok false all give null. The callback runs on the UI thread, and only if the
     * activity is alive and the same page is still loaded without a failure.
     */
    private fun consultarSessao(
        origem: String,
        modo: String,
        resultado: (JSONObject?) -> Unit,
    ) {
        val paginaAtual = pagina
        val endereco = "$origem/api/auth/eu?ajustesAndroid=$modo"
        // Cookies are read on the calling thread, before the worker starts.
        val cookie = CookieManager.getInstance().getCookie(endereco)
        Thread {
            val resposta =
                runCatching {
                    val conexao = URL(endereco).openConnection() as HttpsURLConnection
                    try {
                        // Redirects are not followed, so a redirect answer fails the 200 check
                        // below.
                        conexao.instanceFollowRedirects = false
                        conexao.connectTimeout = 5000
                        conexao.readTimeout = 5000
                        conexao.setRequestProperty("Accept", "application/json")
                        cookie?.let { conexao.setRequestProperty("Cookie", it) }
                        check(conexao.responseCode == HttpURLConnection.HTTP_OK)
                        JSONObject(conexao.inputStream.bufferedReader().use { it.readText() })
                            .takeIf { it.optBoolean("ok") }
                    } finally {
                        conexao.disconnect()
                    }
                }.getOrNull()
            runOnUiThread {
                if (!isDestroyed && pagina == paginaAtual && !paginaFalhou) resultado(resposta)
            }
        }.start()
    }

    private fun iniciarGoogle(url: Uri) {
        // 32 random bytes in unpadded base64url make a 43-character verifier. The challenge is the
        // SHA-256 of that text, also 43 characters, which is the S256 form of PKCE.
        val verificador =
            ByteArray(32)
                .also { SecureRandom().nextBytes(it) }
                .let { base64(it) }
        val desafio = base64(MessageDigest.getInstance("SHA-256").digest(verificador.toByteArray()))
        // The login expires 10 * 60 * 1000 = 600,000 ms (ten minutes) after it starts, and
        // receberLogin rejects it after that.
        login
            .edit()
            .putString("verificador", verificador)
            .putString("origem", "https://${url.host}")
            .putLong("expira", System.currentTimeMillis() + 10 * 60 * 1000L)
            .apply()
        // Drops the link's original query. Only the challenge, and "entregador=1" when the link
        // had it, are carried over to the browser.
        val entrada =
            url
                .buildUpon()
                .clearQuery()
                .appendQueryParameter("android", desafio)
                .apply {
                    if (url.getQueryParameter("entregador") == "1") appendQueryParameter("entregador", "1")
                }.build()
        abrirFora(entrada)
    }

    /**
     * Base64url without padding or line breaks, so the value can go into a query string or a
     * cookie as it is.
     */
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    override fun onNewIntent(entrada: Intent) {
        super.onNewIntent(entrada)
        // Later VIEW intents go through the same login check as the one in onCreate. The return
        // value only matters there.
        receberLogin(entrada)
    }

    /**
     * Returns true when the intent is a login return that this activity takes over, so onCreate
     * does not also load home. It returns false for other intents, for a missing code or pending
     * login, for an expired login, and for an origin that is not a panel origin.
     */
    private fun receberLogin(entrada: Intent): Boolean {
        if (entrada.action != Intent.ACTION_VIEW) return false
        val codigo = entrada.dataString?.let(PainelLinks::codigoLogin) ?: return false
        val verificador = login.getString("verificador", null) ?: return false
        val origem = login.getString("origem", null) ?: return false
        if (login.getLong("expira", 0L) < System.currentTimeMillis()) {
            login.edit().clear().apply()
            mensagem("O login expirou. Entre novamente no painel.")
            return false
        }
        // If the stored origin is a panel origin but an exchange is already running, the result is
        // true and the new intent is ignored. If the origin is not a panel origin, the result is
        // false.
        if (PainelLinks.destino("$origem/admin/") != PainelLinks.Destino.PAINEL || trocaLogin != null) {
            return PainelLinks.destino("$origem/admin/") == PainelLinks.Destino.PAINEL
        }
        // Set before the cookie is written, so that a second intent arriving meanwhile is ignored
        // and the callback can tell whether this is still the same exchange.
        trocaLogin = verificador
        CookieManager.getInstance().setCookie(
            origem,
            "__Host-elvilia_android=$verificador; Path=/; Max-Age=120; Secure; HttpOnly; SameSite=Lax",
        ) { gravou ->
            if (isDestroyed || trocaLogin != verificador) return@setCookie
            if (gravou) {
                web.postUrl("$origem/api/auth/android/trocar", "codigo=$codigo".toByteArray())
            } else {
                trocaLogin = null
                web.loadUrl(BuildConfig.PAINEL_HOME)
                mensagem("Não foi possível preparar a sessão. Entre novamente no painel.")
            }
        }
        return true
    }

    private fun abrirFora(url: Uri) {
        try {
            // CATEGORY_BROWSABLE limits the targets to apps that accept links from a browser.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    url,
                ).addCategory(Intent.CATEGORY_BROWSABLE),
            )
        } catch (_: ActivityNotFoundException) {
            mensagem("Nenhum aplicativo disponível para abrir este link.")
        }
    }

    private fun iniciarSeletor(
        intent: Intent,
        codigo: Int,
    ) {
        // With no app to handle the intent, the page's upload is answered with null so that it
        // does not stay waiting.
        try {
            startActivityForResult(intent, codigo)
        } catch (_: ActivityNotFoundException) {
            concluirEnvio(null)
            mensagem("Nenhum aplicativo disponível para anexar o arquivo.")
        }
    }

    private fun tirarFoto() {
        val destino =
            runCatching {
                pastaFotos.mkdirs()
                // createNewFile fails the check if the random name already exists. Any failure
                // here gives null, and the page is answered with null.
                File(pastaFotos, "${UUID.randomUUID()}.jpg").also { check(it.createNewFile()) }.let {
                    Uri.Builder()
                        .scheme("content")
                        .authority(autoridadeFotos)
                        .appendPath(it.name)
                        .build()
                }
            }.getOrNull()
        if (destino == null) {
            concluirEnvio(null)
            mensagem("Não foi possível preparar a câmera.")
            return
        }
        foto = destino
        iniciarSeletor(
            Intent(
                MediaStore.ACTION_IMAGE_CAPTURE,
            ).putExtra(MediaStore.EXTRA_OUTPUT, destino).apply {
                // The grant flags act on the URIs in clipData, so the output URI is placed there
                // as well, letting the camera app write to it.
                clipData = ClipData.newRawUri("Foto", destino)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            CAMERA,
        )
    }

    private fun concluirEnvio(uris: Array<Uri>?) {
        val aceitos =
            uris
                ?.filter {
                    // Only content URIs are accepted. A URI under the photo authority passes only
                    // if it is the current capture, so no other cached photo can be handed to the
                    // page. An empty result becomes null.
                    it.scheme == "content" &&
                        (it.authority != autoridadeFotos || it == foto)
                }?.takeIf { it.isNotEmpty() }
                ?.toTypedArray()
        foto?.let {
            revokeUriPermission(it, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Write and read grants are withdrawn in every case. A cancelled capture (aceitos
            // null) deletes its empty file, while a returned photo is kept until the cleanup at
            // the next onCreate.
            if (aceitos == null || it !in aceitos) File(pastaFotos, requireNotNull(it.lastPathSegment)).delete()
        }
        foto = null
        escolher?.onReceiveValue(aceitos)
        escolher = null
    }

    override fun onActivityResult(
        codigo: Int,
        resultado: Int,
        dados: Intent?,
    ) {
        super.onActivityResult(codigo, resultado, dados)
        when (codigo) {
            ARQUIVO -> {
                // parseResult gives null for a cancelled or empty result.
                concluirEnvio(WebChromeClient.FileChooserParams.parseResult(resultado, dados))
            }

            CAMERA -> {
                concluirEnvio(if (resultado == RESULT_OK) foto?.let { arrayOf(it) } else null)
            }

            // The saved URL or bytes are taken and the state is cleared before anything else, so
            // new downloads can start. The save goes ahead only for a content destination chosen
            // with RESULT_OK.
            SALVAR -> {
                val url = urlDownload
                val blob = blobDownload
                limparDownload()
                val destino = dados?.data
                if (resultado == RESULT_OK && destino?.scheme == "content") {
                    url?.let { baixar(it, destino) }
                    blob?.let {
                        Thread {
                            val salvou =
                                runCatching {
                                    // A null stream throws here and is reported as a failure.
                                    contentResolver.openOutputStream(destino)!!
                                        .use { saida -> saida.write(it) }
                                }
                            runOnUiThread {
                                mensagem(
                                    if (salvou.isSuccess) "Arquivo salvo." else "Não foi possível salvar o arquivo.",
                                )
                            }
                        }.start()
                    }
                }
            }
        }
    }

    private fun limparDownload() {
        salvando = false
        urlDownload = null
        blobDownload = null
    }

    /**
     * Sets salvando and opens the picker. The MIME type is cut at ';' and kept only if it contains
     * '/': "text/csv; charset=utf-8" gives "text/csv", and "abc" gives "application/octet-stream".
     */
    private fun escolherDestino(
        url: String,
        disposicao: String?,
        mime: String?,
    ) {
        salvando = true
        try {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = mime?.substringBefore(';')?.takeIf { '/' in it } ?: "application/octet-stream"
                    putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, disposicao, mime))
                },
                SALVAR,
            )
        } catch (_: ActivityNotFoundException) {
            // Clears the state when no picker is available, so that later downloads are no longer
            // ignored.
            limparDownload()
            mensagem("O seletor de arquivos está indisponível.")
        }
    }

    private fun prepararBlob(
        url: String,
        disposicao: String?,
        mime: String?,
    ) {
        val atual = web.url ?: return
        if (PainelLinks.destino(atual) != PainelLinks.Destino.PAINEL) return
        val uri = Uri.parse(atual)
        val origem = "${uri.scheme}://${uri.encodedAuthority}"
        if (!url.startsWith("blob:$origem/")) return
        salvando = true
        val canais = web.createWebMessageChannel()
        // A random 16-byte token. The injected script answers only a message with exactly this
        // text that carries a port.
        val marca =
            ByteArray(16)
                .also { SecureRandom().nextBytes(it) }
                .let { base64(it) }
        val tempo =
            Runnable {
                canais[0].close()
                limparDownload()
                mensagem("Não foi possível preparar o arquivo.")
            }
        // If no reply comes within 10,000 ms, the port is closed and the save state is cleared.
        web.postDelayed(tempo, 10_000)
        canais[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(
                porta: WebMessagePort,
                mensagem: WebMessage,
            ) {
                // Only the first reply counts. The timeout is cancelled and the port closed before
                // the data is checked.
                web.removeCallbacks(tempo)
                porta.close()
                // 11,184,812 is the Base64 length of 8 MB: ceil(8,388,608 / 3) * 4 = 2,796,203 *
                // 4. The decoded bytes are checked again against 8 * 1024 * 1024, and an empty
                // reply or bad Base64 gives null.
                blobDownload =
                    mensagem.data
                        ?.takeIf { it.length in 1..11_184_812 }
                        ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
                        ?.takeIf { it.size <= 8 * 1024 * 1024 }
                if (blobDownload != null) {
                    escolherDestino(url, disposicao, mime)
                } else {
                    limparDownload()
                    mensagem("Não foi possível preparar o arquivo. O limite é 8 MB.")
                }
            }
        })
        // The page reads the blob and answers through the port handed over with the random token.
        web.evaluateJavascript(
            """
                (() => {
                    const conteudo = fetch(${JSONObject.quote(url)}).then(r => r.blob());
                    conteudo.catch(() => {});
                    const ouvir = async e => {
                        if (e.data !== '$marca' || !e.ports[0]) return;
                        clearTimeout(timer);
                        window.removeEventListener('message', ouvir);
                        const porta = e.ports[0];
                        try {
                            const blob = await conteudo;
                            if (blob.size > 8388608) throw Error();
                            const reader = new FileReader();
                            reader.onload = () => porta.postMessage(reader.result.split(',')[1]);
                            reader.onerror = () => porta.postMessage('');
                            reader.readAsDataURL(blob);
                        } catch (_) { porta.postMessage(''); }
                    };
                    const timer = setTimeout(() => window.removeEventListener('message', ouvir), 10000);
                    window.addEventListener('message', ouvir);
                })()
                """.trimIndent(),
        ) {
            // Posted only after the script has run, so the page's listener is already registered.
            // The target origin limits which page can receive the token.
            web.postWebMessage(WebMessage(marca, arrayOf(canais[1])), Uri.parse(origem))
        }
    }

    /**
     * On a background thread, GETs the URL with the WebView's cookies and user agent, without
     * following redirects, and streams the body into the chosen document. A non-HTTPS URL fails
     * the cast, and any error ends in the failure message.
     */
    private fun baixar(
        url: String,
        destino: Uri,
    ) {
        // Cookies and the user agent are read on the UI thread, before the worker starts.
        val cookie = CookieManager.getInstance().getCookie(url)
        val agente = web.settings.userAgentString
        Thread {
            val ok =
                runCatching {
                    val conexao = URL(url).openConnection() as HttpsURLConnection
                    try {
                        conexao.instanceFollowRedirects = false
                        conexao.connectTimeout = 15000
                        conexao.readTimeout = 30000
                        conexao.setRequestProperty("User-Agent", agente)
                        cookie?.let { conexao.setRequestProperty("Cookie", it) }
                        check(conexao.responseCode == HttpURLConnection.HTTP_OK)
                        conexao.inputStream.use { entrada ->
                            contentResolver.openOutputStream(destino)!!
                                .use { saida ->
                                    entrada.copyTo(saida)
                                }
                        }
                    } finally {
                        conexao.disconnect()
                    }
                }
            runOnUiThread { mensagem(if (ok.isSuccess) "Arquivo salvo." else "Não foi possível baixar o arquivo. Confira a sessão e a conexão.") }
        }.start()
    }

    override fun onBackPressed() {
        // Closes the topmost open dialog first, through a cancelable "cancel" event, so the page
        // can keep it open by cancelling that event. The script returns the JSON text "true" when
        // a dialog was found. Otherwise Back goes to the previous page, or finishes the activity
        // when there is no history.
        web.evaluateJavascript(
            """
                (() => {
                    const modal = Array.from(document.querySelectorAll('dialog[open]')).pop();
                    if (!modal) return false;
                    if (modal.dispatchEvent(new Event('cancel', { cancelable: true }))) modal.close();
                    return true;
                })()
                """.trimIndent(),
        ) {
            if (it != "true") {
                if (web.canGoBack()) web.goBack() else super.onBackPressed()
            }
        }
    }

    override fun onSaveInstanceState(estado: Bundle) {
        // Paired with restoreState in onCreate.
        web.saveState(estado)
        super.onSaveInstanceState(estado)
    }

    override fun onPause() {
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Closing the port and answering the pending upload with null also deletes any unfinished
        // photo. The WebView is removed from its parent before it is destroyed.
        portaAjustes?.close()
        concluirEnvio(null)
        (web.parent as ViewGroup).removeView(web)
        web.destroy()
        super.onDestroy()
    }

    private fun mensagem(texto: String) {
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show()
    }

    private companion object {
        /**
         * Request codes that onActivityResult uses to tell the file picker, the camera and the
         * save picker apart.
         */
        const val ARQUIVO = 11
        const val CAMERA = 12
        const val SALVAR = 13
    }
}
