/*
 * STAND-IN for the shop's server (print API, courier API, panel session API), which can't be had
 * here. A small working replacement on the JDK's built-in HTTPS server, listening on
 * 127.0.0.1:443 with the self-signed certificate the build makes with keytool
 * (target/stub-tls.p12; stubs/hosts points the panel's hosts here). It keeps its codes, links,
 * jobs, sessions and what it received in memory and answers from them. Its own admin routes under
 * /stub/ stand in for the panel's screens:
 *   POST /stub/codigo {loja, papel, endpoint?}      -> the pairing payload the app reads
 *   POST /stub/trabalho {loja, conteudo, qr?}        -> {ok, id}: queues a print job
 *   GET  /stub/recebidos                             -> job results, shift states, positions
 *   POST /stub/revogar {loja, papel}                 -> revokes that shop's links for the role
 *   POST /stub/sessao {impressao, entregas}          -> {cookie}: a panel session
 *   POST /stub/arquivo {nome, conteudo}              -> serves GET /arquivos/<nome> to a session
 *   POST /stub/fora {ativo}                          -> while on, the APIs answer 503 (an outage)
 * Run alone: see README.
 */
package br.com.elvilia.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers every HTTPS request in atender under the object's lock, the same lock iniciar takes, so
 * the in-memory state is touched by one request at a time. /stub/ routes are served even while
 * foraDoAr is set, and a RuntimeException from a missing or mistyped JSON field becomes a 400.
 * vincular spends a single-use code of the same shop and role for a credential, which the other
 * print and courier routes need as a Bearer token. Each consultar gives the shop's first job not
 * yet started or finished a fresh posse that iniciar and resultado must echo back, and posicao
 * gets 409 until turno sets em_turno true.
 */
object ServidorLoja {
    private class Codigo(val loja: String, val papel: String, var usado: Boolean = false)
    private class Vinculo(val loja: String, val papel: String, val credencial: String, var revogado: Boolean = false)
    private class Trabalho(val id: String, val loja: String, val conteudo: String, val qr: JsonArray?) {
        var posse = ""
        var iniciado = false
        var estado: String? = null
    }

    private val gson = Gson()
    private val aleatorio = SecureRandom()
    private val codigos = HashMap<String, Codigo>()
    private val vinculos = HashMap<String, Vinculo>()
    private val trabalhos = ArrayList<Trabalho>()
    private val sessoes = HashMap<String, JsonObject>()
    private val arquivos = HashMap<String, ByteArray>()
    private val resultados = JsonArray()
    private val turnos = JsonArray()
    private val posicoes = JsonArray()
    private val emTurno = HashMap<String, Boolean>()
    private var foraDoAr = false
    private var servidor: HttpsServer? = null

    /** Starts once per process; the key store defaults to the one the build makes. */
    @Synchronized
    fun iniciar(chaves: File = File(System.getProperty("stub.keystore", "target/stub-tls.p12")), senha: String = "elvilia") {
        if (servidor != null) return
        val ks = KeyStore.getInstance("PKCS12").apply { chaves.inputStream().use { load(it, senha.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, senha.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { troca -> synchronized(this@ServidorLoja) { atender(troca) } }
            start()
        }
    }

    private fun hex(n: Int) = ByteArray(n).also(aleatorio::nextBytes).joinToString("") { "%02x".format(it) }

    private fun atender(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        val corpo = troca.requestBody.readBytes().decodeToString()
        val dados = runCatching { JsonParser.parseString(corpo).asJsonObject }.getOrElse { JsonObject() }
        val (status, resposta) = try {
            when {
                caminho.startsWith("/stub/") -> admin(caminho.removePrefix("/stub/"), dados)
                foraDoAr -> 503 to erro()
                caminho.startsWith("/api/print/") -> api("impressao", caminho.removePrefix("/api/print/"), dados, troca)
                caminho.startsWith("/api/entregador/") -> api("entregador", caminho.removePrefix("/api/entregador/"), dados, troca)
                caminho == "/api/auth/eu" -> 200 to eu(troca)
                caminho.startsWith("/arquivos/") -> {
                    val bytes = arquivos[caminho.removePrefix("/arquivos/")]
                    if (bytes == null || sessao(troca) == null) 404 to erro() else {
                        troca.sendResponseHeaders(200, bytes.size.toLong())
                        troca.responseBody.use { it.write(bytes) }
                        return
                    }
                }
                else -> 404 to erro()
            }
        } catch (_: RuntimeException) {
            400 to erro()
        }
        val bytes = gson.toJson(resposta).toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(status, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private fun erro() = JsonObject().apply { addProperty("ok", false) }
    private fun ok(vararg campos: Pair<String, Any?>) = JsonObject().apply {
        addProperty("ok", true)
        campos.forEach { (nome, valor) -> add(nome, gson.toJsonTree(valor)) }
    }

    private fun admin(rota: String, dados: JsonObject): Pair<Int, JsonObject> = when (rota) {
        "codigo" -> {
            val papel = dados.get("papel")?.asString ?: "impressao"
            val codigo = hex(16)
            codigos[codigo] = Codigo(dados.get("loja").asString, papel)
            200 to JsonObject().apply {
                addProperty("v", 1)
                addProperty("endpoint", dados.get("endpoint")?.asString ?: "https://app.painel.example")
                addProperty("loja", dados.get("loja").asString)
                addProperty("codigo", codigo)
                if (papel == "entregador") addProperty("papel", "entregador")
            }
        }
        "trabalho" -> {
            val trabalho = Trabalho(hex(8), dados.get("loja").asString, dados.get("conteudo").asString, dados.getAsJsonArray("qr"))
            trabalhos += trabalho
            200 to ok("id" to trabalho.id)
        }
        "recebidos" -> 200 to ok("resultados" to resultados, "turnos" to turnos, "posicoes" to posicoes)
        "revogar" -> {
            vinculos.values.filter { it.loja == dados.get("loja").asString && it.papel == dados.get("papel").asString }
                .forEach { it.revogado = true }
            200 to ok()
        }
        "sessao" -> {
            val valor = hex(16)
            sessoes[valor] = dados
            200 to ok("cookie" to "__Host-elvilia_sessao=$valor")
        }
        "arquivo" -> {
            arquivos[dados.get("nome").asString] = dados.get("conteudo").asString.toByteArray()
            200 to ok()
        }
        "fora" -> {
            foraDoAr = dados.get("ativo").asBoolean
            200 to ok()
        }
        else -> 404 to erro()
    }

    private fun api(papel: String, rota: String, dados: JsonObject, troca: HttpExchange): Pair<Int, JsonObject> {
        if (rota == "vincular") {
            val codigo = codigos[dados.get("codigo").asString]
            val loja = dados.get("loja_id").asString
            if (codigo == null || codigo.usado || codigo.loja != loja || codigo.papel != papel) return 401 to erro()
            codigo.usado = true
            val segredo = (if (papel == "entregador") "gps_" else "") + UUID.randomUUID() + UUID.randomUUID()
            vinculos[segredo] = Vinculo(loja, papel, segredo)
            return 200 to ok("loja_id" to loja, "credencial" to segredo)
        }
        val credencial = troca.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val vinculo = vinculos[credencial]?.takeIf { !it.revogado && it.papel == papel } ?: return 401 to erro()
        val loja = vinculo.loja
        fun trabalho() = trabalhos.firstOrNull { it.id == dados.get("id").asString && it.loja == loja }
        return when (rota) {
            "consultar" -> {
                val proximo = trabalhos.firstOrNull { it.loja == loja && !it.iniciado && it.estado == null }
                    ?: return 200 to ok()
                proximo.posse = hex(12)
                val tamanho = when (dados.get("letra")?.asString) { "grande" -> 2; "intermediaria" -> 3; else -> 1 }
                200 to ok("trabalho" to JsonObject().apply {
                    addProperty("id", proximo.id)
                    addProperty("posse", proximo.posse)
                    addProperty("conteudo", proximo.conteudo)
                    proximo.qr?.let { add("qr", it) }
                    addProperty("tamanho", tamanho)
                })
            }
            "iniciar" -> {
                val atual = trabalho()?.takeIf { it.posse == dados.get("posse").asString && it.estado == null }
                    ?: return 409 to erro()
                atual.iniciado = true
                200 to ok()
            }
            "resultado" -> {
                val atual = trabalho()?.takeIf { it.posse == dados.get("posse").asString } ?: return 409 to erro()
                atual.estado = dados.get("estado").asString
                resultados.add(JsonObject().apply {
                    addProperty("id", atual.id); addProperty("loja", loja); addProperty("estado", atual.estado)
                })
                200 to ok()
            }
            "turno" -> {
                emTurno[loja] = dados.get("em_turno").asBoolean
                turnos.add(dados.deepCopy().apply { addProperty("loja", loja) })
                200 to ok()
            }
            "posicao" -> {
                if (emTurno[loja] != true) return 409 to erro()
                posicoes.add(dados.deepCopy().apply { addProperty("loja", loja) })
                200 to ok()
            }
            else -> 404 to erro()
        }
    }

    private fun sessao(troca: HttpExchange): JsonObject? =
        troca.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("__Host-elvilia_sessao=") }
            ?.let { sessoes[it.substringAfter('=')] }

    private fun eu(troca: HttpExchange): JsonObject {
        val sessao = sessao(troca) ?: return ok("autenticado" to false)
        val entregas = sessao.getAsJsonArray("entregas") ?: JsonArray()
        val gps = vinculos.values.filter { it.papel == "entregador" && !it.revogado && entregas.any { id -> id.asString == it.loja } }
            .map { mapOf("loja_id" to it.loja, "hash" to sha256(it.credencial)) }
        return ok(
            "autenticado" to true,
            "ajustesAndroid" to true,
            "android" to mapOf(
                "impressao" to (sessao.getAsJsonArray("impressao") ?: JsonArray()),
                "entregas" to entregas,
                "gps" to gps,
            ),
        )
    }

    private fun sha256(texto: String) =
        MessageDigest.getInstance("SHA-256").digest(texto.toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun main(args: Array<String>) {
        iniciar()
        println("Servidor da loja (stand-in) em https://127.0.0.1:443; Ctrl+C encerra.")
        Thread.currentThread().join()
    }
}
