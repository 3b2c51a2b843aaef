/*
 * Pairs the phone with a shop's print server and then runs a polling loop that fetches one job at
 * a time, prints it and reports the outcome. Every state change goes through persist, so the job
 * and its phase survive a restart. The phases recebido, autorizando, enviando, enviado and
 * conferir let an interrupted tick resume without printing twice. status and seconds are exposed
 * for the screen: seconds is the delay before the next tick. tick does nothing until pair has
 * stored a secret.
 */
package br.com.elvilia.app

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import kotlin.math.min

const val DEFAULT_ENDPOINT = "https://app.nortava.example"

/**
 * Returns null for any error that is not a printer error, so callers can fall back to their own
 * wording.
 */
fun printerMessage(error: Exception, last: String = "nenhuma"): String? = when (error) {
    is PrinterNotSaved -> "Vinculado. Escolha a impressora Bluetooth e toque em Configurar impressora."
    is BluetoothPermissionDenied -> "Permita o Bluetooth para o NORTAVA nas configurações do celular."
    is BluetoothDisabled -> "Ligue o Bluetooth do celular."
    is BlePrinterNotRecognized -> "Impressora não reconhecida pelo BLE. Escolha a opção Clássico na lista."
    is PrinterUnavailable -> "Impressora desligada, sem papel ou fora de alcance. ${lastMessage(last)}"
    else -> null
}

/**
 * Drops a trailing dash plus four lowercase hex characters, then capitalises each dash-separated
 * part and skips empty ones, e.g. "padaria-do-ze-1a2b" becomes "Padaria Do Ze".
 */
fun lojaNome(shop: String): String =
    shop.replace(Regex("-[0-9a-f]{4}$"), "")
        .split("-")
        .filter(String::isNotEmpty)
        .joinToString(" ") { part -> part.replaceFirstChar { char -> char.uppercaseChar() } }

/**
 * Only the text after the last " · " is checked, and only the two final results written by tick
 * are recognised. Anything else shows as "nenhuma".
 */
private fun lastMessage(last: String): String {
    val value = last.substringAfterLast(" · ")
    val saida = when {
        value == "enviada ao Bluetooth" -> "enviada ao Bluetooth"
        value == "CONFERIR papel e fila" -> "CONFERIR papel e fila"
        else -> "nenhuma"
    }
    return "Última via: $saida"
}

class Agent(
    initial: State,
    private val save: (State) -> Unit,
    private val server: PrintServer,
    private val clock: () -> Long,
) {
    var state: State = initial
        private set
    var status: String = if (initial.secret.isEmpty()) {
        "Sem vínculo. Gere um código no painel."
    } else {
        "Vinculado à ${lojaNome(initial.shop)}. Aguardando consulta."
    }
        private set
    /**
     * Delay before the next tick. It returns to 5 after progress and grows by 5 on failure, up to
     * 10 when idle and up to 30 on errors.
     */
    var seconds: Int = 5
        private set

    /**
     * Clock time until which an empty poll keeps the 5-second delay. It is set 60 s after a job
     * arrives.
     */
    private var recentUntil = 0L

    /**
     * The store is written before memory. If save throws, state keeps its old value and never
     * shows a phase that was not stored.
     */
    private fun persist(next: State) {
        save(next)
        state = next
    }

    fun pair(endpoint: String, shop: String, code: String) {
        // Re-pairing is allowed only for the same endpoint, ignoring a trailing slash, and the
        // same shop. Any other combination throws IllegalArgumentException.
        require(
            state.secret.isEmpty() || state.key == ShopKey(endpoint.removeSuffix("/"), shop),
        )
        // The new state does not copy job, so pairing now would discard the job in progress.
        if (state.job != null) throw LinkAlreadySaved()
        val parsed = try { URI(endpoint) } catch (_: URISyntaxException) { throw InvalidPairCode() }
        val host = parsed.host.orEmpty()
        // Accepts only a bare https origin on the default port with no user info, path beyond "/",
        // query or fragment. Port -1 means no port was given. It rejects localhost, [::1] and
        // 127.x hosts.
        val servidorValido = parsed.scheme.equals("https", true)
            && host.isNotEmpty()
            && !host.equals("localhost", true)
            && host != "[::1]"
            && !host.startsWith("127.")
            && parsed.port in listOf(-1, 443)
            && parsed.rawUserInfo == null
            && parsed.rawPath in listOf("", "/")
            && parsed.rawQuery == null
            && parsed.rawFragment == null
        if (!servidorValido) throw InvalidPairCode()
        if (!shop.matches(Regex("[\\p{L}\\p{N}_-]{1,100}")) || !code.matches(Regex("[a-fA-F0-9]{32}"))) {
            throw InvalidPairCode()
        }
        // The candidate has no shop or secret, so the request is made without the old credentials.
        val candidate = State(endpoint = endpoint.removeSuffix("/"))
        val response = server.post(
            candidate,
            "vincular",
            mapOf("loja_id" to shop, "codigo" to code.lowercase(Locale.ROOT)),
        )
        val segredoValido = response.secret.matches(
            Regex("[a-f0-9-]{72}"),
        )
        // The server must echo the same shop and return exactly 72 lowercase hex characters or
        // dashes.
        if (!response.ok || response.shop != shop || !segredoValido) {
            throw HttpFailure(null)
        }
        // The printer configuration is carried over. Any storage error becomes LinkStorageFailure.
        try {
            persist(
                candidate.copy(
                    shop = shop,
                    secret = response.secret,
                    printer = state.printer,
                ),
            )
        } catch (_: Exception) {
            throw LinkStorageFailure()
        }
        seconds = 5
        status = "Vinculado à ${lojaNome(shop)}. Aguardando consulta."
    }

    fun configure(printer: PrinterConfig) {
        persist(state.copy(printer = printer))
    }

    fun tick(width: Int, letter: String, prepare: () -> Unit, print: (ByteArray) -> Unit) {
        if (state.secret.isEmpty()) return
        try {
            if (state.job == null) {
                prepare()
                // "grande" maps to 2 and "intermediaria" to 3, and anything else to 1. Only size 2
                // sets letra_dupla.
                val size = when (letter) { "grande" -> 2; "intermediaria" -> 3; else -> 1 }
                val response = server.post(
                    state,
                    "consultar",
                    mapOf(
                        "qr_nfce" to true,
                        "letra_dupla" to (size == 2),
                        "letra" to letter,
                        "colunas" to Ticket.columns(width, size),
                        "comanda_estilos" to width,
                    ),
                )
                if (!response.ok) throw HttpFailure(null)
                status = "Conectado à ${lojaNome(state.shop)}. ${lastMessage(state.last)}"
                val job = response.job ?: run {
                    // An empty poll inside the recent window keeps 5. Otherwise the delay goes 5,
                    // then 10, then stays at 10.
                    seconds = if (clock() < recentUntil) 5 else minOf(10, seconds + 5)
                    return
                }
                require(job.id.isNotEmpty() && job.posse.isNotEmpty())
                // The job is stored before anything is printed, so a crash after this point
                // resumes at recebido.
                persist(state.copy(job = job, phase = "recebido"))
                recentUntil = clock() + 60_000
                seconds = 5
            }

            val job = checkNotNull(state.job)
            val command = mapOf("id" to job.id, "posse" to job.posse)
            // Mensagem da impressora, quando o envio falhou por BLE não reconhecido
            var message: String? = null
            if (state.phase == "recebido") {
                // The bytes are built before the phase changes, so a rendering error leaves
                // recebido and the next tick retries.
                val content = Ticket.bytes(job.content, width, job.qr, job.size)
                prepare()
                persist(state.copy(phase = "autorizando"))
                if (!server.post(state, "iniciar", command).ok) {
                    persist(state.copy(job = null, phase = ""))
                    status = "Posse vencida. Nenhuma via enviada."
                    seconds = 5
                    return
                }
                persist(state.copy(phase = "enviando"))
                // Any printer exception yields conferir, and the job is never printed again.
                val result = try {
                    print(content)
                    "enviado"
                } catch (error: Exception) {
                    if (error is BlePrinterNotRecognized) message = printerMessage(error)
                    "conferir"
                }
                persist(state.copy(phase = result))
            }
            // An earlier tick stopped mid-send, so whether paper came out is unknown.
            if (state.phase == "autorizando" || state.phase == "enviando") persist(state.copy(phase = "conferir"))
            check(state.phase in listOf("enviado", "conferir"))
            // On a thrown failure the job and phase are kept, so the next tick skips printing and
            // only retries this report. A refused report would be refused again, so the job is
            // dropped, as after a refused iniciar.
            if (!server.post(state, "resultado", command + ("estado" to state.phase)).ok) {
                persist(state.copy(job = null, phase = ""))
                status = "Confira a via e a fila no painel. O envio não será repetido."
                seconds = 5
                return
            }
            val final = if (state.phase == "enviado") "enviada ao Bluetooth" else "CONFERIR papel e fila"
            persist(state.copy(job = null, phase = "", last = final))
            status = (message ?: "Conectado à ${lojaNome(state.shop)}.") + " ${lastMessage(state.last)}"
            seconds = 5
        } catch (_: InvalidLink) {
            status = "Vínculo inválido ou revogado. Desvincule e gere outro código no painel."
            seconds = min(30, seconds + 5)
        } catch (error: Exception) {
            val code = (error as? HttpFailure)?.code
            // Printer errors use printerMessage. HTTP and network errors get the connection text,
            // plus the HTTP code when known. Anything else, including a failed require or check,
            // asks the user to check the queue.
            status = printerMessage(error, state.last) ?: when (error) {
                is HttpFailure, is NetworkFailure -> "Sem conexão com o NORTAVA${if (code == null) "" else " (HTTP $code)"}. ${lastMessage(state.last)}"
                else -> "Confira a fila de impressão no painel. ${lastMessage(state.last)}"
            }
            seconds = min(30, seconds + 5)
        }
    }
}

fun pairingMessage(error: Exception): String = when (error) {
    is InvalidPairCode -> "Código de vínculo inválido. Copie o código completo do painel e cole aqui."
    is InvalidLink -> "Código vencido ou já usado. Gere outro código no painel."
    is NetworkFailure -> "Sem conexão com o NORTAVA. Confira a internet e tente novamente."
    is HttpFailure -> if (error.code == null) "O servidor recusou o vínculo. Gere outro código no painel." else "O servidor recusou o vínculo (HTTP ${error.code})."
    is LinkAlreadySaved -> "Há uma via em andamento. Aguarde terminar antes de renovar o vínculo desta loja."
    is LinkStorageFailure -> "O celular não conseguiu guardar o vínculo com segurança. Gere outro código no painel."
    else -> "Não foi possível concluir o vínculo. Tente novamente."
}
