/*
 * Holds the shift notice text, a job id and a location-permission check.
 */
package br.com.elvilia.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

internal const val AVISO_TURNO = "Turno ativo: sua localização é enviada à loja"

private const val JOB_ENCERRAR_GPS = 894

/**
 * True when either fine or coarse location is granted; coarse alone is enough.
 */
internal fun Context.permiteGps(): Boolean =
    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/*
 * Coordinates a courier's GPS shift for one store at a time, using binding records loaded from a
 * StateStore. It pairs the phone with a store from a scanned code, starts and ends a shift, and
 * sends positions or shift state to the store server. Network work runs on single-thread
 * executors, and every result comes back through principal.post, so all mutable fields are read
 * and written on the main thread. enviar is the send loop: ocupado allows one request in flight,
 * revisao discards stale outcomes and proximaTentativa holds the backoff. preparar must run before
 * any other call, because the others use contexto and cofre.
 */
// Coordenação em memória, mensagens de erro e reenvios de posições acumuladas.
object EntregadorGps {
    /**
     * Holds the application context taken in preparar, not the caller's component.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var contexto: Context
    private val principal = Handler(Looper.getMainLooper())
    /**
     * rede serializes pairing and shift or position requests, while redeEncerramentos runs retries
     * of released shutdowns, so those never queue behind the send loop.
     */
    private val rede = Executors.newSingleThreadExecutor()
    private val redeEncerramentos = Executors.newSingleThreadExecutor()
    private val turno = TurnoGps()
    private val servidor = HttpsPrintServer("/api/entregador/")
    private lateinit var cofre: StateStore
    /**
     * Replaced only after a successful write in salvar, so it always matches what was last stored.
     */
    private var vinculos: Map<ShopKey, State> = emptyMap()
    /**
     * The store that owns the current shift. While it is non-null, another shift cannot start, and
     * it is cleared only by server confirmation, local release or a cancelled binding.
     */
    private var turnoLoja: ShopKey? = null
    /**
     * When true, the next send is a shift-state message instead of a position.
     */
    private var sincronizar = false
    private var mensagem = ""

    /**
     * associateBy keeps the last record when two records share a key.
     */
    private fun associar(
        estados: List<State>,
    ): Map<ShopKey, State> = estados.associateBy { it.key }

    /**
     * Set when loading fails. It makes the next preparar call load again and blocks vincular.
     */
    private var falhaCofre = false

    fun preparar(
        context: Context,
        agendarPendencias: Boolean = true,
    ) {
        // After a successful load, repeated calls only reschedule the shutdown job and keep the
        // first context.
        if (this::contexto.isInitialized && !falhaCofre) {
            if (agendarPendencias) agendarEncerramentosLiberados()
            return
        }
        this.contexto = context.applicationContext
        cofre = StateStore(this.contexto, "entregador.gcm", "elvilia-entregador")
        // Every loaded record gets the same pendingGps value from the "encerrar_pendente"
        // preference, defaulting to false, whatever was stored for it.
        val lidos =
            runCatching {
                associar(
                    cofre.load { estado ->
                        estado.copy(
                            pendingGps =
                                preferencias().getBoolean("encerrar_pendente", false),
                        )
                    },
                )
            }
        lidos.onSuccess {
            falhaCofre = false
            vinculos = it
            // The first record that ocupaTurnoGps restores the shift store. A restored shift
            // starts with sincronizar, so the first send reports the shift state.
            val ocupado =
                vinculos.values.firstOrNull { registro ->
                    registro.ocupaTurnoGps
                }
            turnoLoja = ocupado?.key
            sincronizar = turnoLoja != null
            if (agendarPendencias) agendarEncerramentosLiberados()
        }
        // On failure, vinculos and turnoLoja keep their previous values, which are empty and null
        // on the first call.
        lidos.onFailure {
            falhaCofre = true
            mensagem = "Não foi possível ler os vínculos do entregador."
        }
    }

    private fun preferencias() =
        contexto.getSharedPreferences("entregador", Context.MODE_PRIVATE)

    /**
     * The write comes first. If save throws, vinculos is unchanged, and callers rely on this
     * inside runCatching.
     */
    private fun salvar(novos: Map<ShopKey, State>) {
        cofre.save(novos.values)
        vinculos = novos
    }

    fun aviso(): String = mensagem
    /**
     * Incremented by configurar and by a local release. A send result applies its backoff and
     * confirmation only if the revision it captured still matches.
     */
    private var revisao = 0
    /**
     * Time of the last successful request, used for the 30-second heartbeat in enviar.
     */
    private var ultimoContato = 0L
    /**
     * Earliest time enviar may send again; 0 means there is no wait.
     */
    private var proximaTentativa = 0L
    /**
     * True while a pairing or send request is in flight.
     */
    private var ocupado = false

    // Este erro explica diretamente o único gesto permitido sem conexão.
    private var falhaEnvioEncerramento = false

    /**
     * Records marked gpsDesvinculado stay stored only so their pending shutdown can still be sent,
     * so they are hidden here.
     */
    val lojas: List<ShopKey>
        get() = vinculos.values.filter { !it.gpsDesvinculado }.map { it.key }

    /**
     * Hashes the stored secret with SHA-256 and compares the lowercase hex. Each byte gives two
     * digits, for example 0x0a gives "0a", so the 32-byte digest becomes 64 characters. An unknown
     * key returns false.
     */
    fun confereVinculo(
        key: ShopKey,
        hash: String,
    ): Boolean {
        val registro = vinculos[key] ?: return false
        val bytes =
            java.security.MessageDigest.getInstance("SHA-256")
                .digest(registro.secret.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) } == hash
    }
    private var novoTurno = false

    // Um segredo de loja antiga nunca pode autenticar uma requisição de outra.
    private val credencial: State get() =
        turnoLoja?.let { vinculos[it] } ?: State()
    val ativo: Boolean get() = turno.ativo
    /**
     * Keeps GpsService from being started twice in one shift. Only encerrar resets it.
     */
    private var coletaSolicitada = false

    /**
     * The service starts only with an active shift, no earlier request, location permission
     * granted and location switched on.
     */
    fun iniciarColetaQuandoPossivel() {
        if (
            !ativo ||
            coletaSolicitada ||
            !contexto.permiteGps()
        ) return
        val gerenciador =
            contexto.getSystemService(LocationManager::class.java)
                ?: return
        // API 28 and later expose isLocationEnabled. Older versions count location as on if either
        // the GPS or the network provider is enabled.
        val localizacaoAtiva =
            if (Build.VERSION.SDK_INT >= 28) gerenciador.isLocationEnabled
            else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .any { gerenciador.isProviderEnabled(it) }
        if (!localizacaoAtiva) return
        // Set before the start attempt, so a failed start is not retried on every call until
        // encerrar resets it.
        coletaSolicitada = true
        val iniciado =
            runCatching {
                contexto.startForegroundService(Intent(contexto, GpsService::class.java))
            }
        if (iniciado.isFailure) {
            mensagem = "Turno ativo. Localização indisponível neste celular."
        }
    }

    /**
     * Local release is offered only for the shift store, only after sending the shift end has
     * failed, and only when podeLiberarGps agrees.
     */
    fun podeEncerrarNesteAparelho(loja: ShopKey): Boolean =
        turnoLoja == loja && falhaEnvioEncerramento &&
            credencial.podeLiberarGps(ativo, proximaTentativa)

    /**
     * The checks run in priority order. For example, an active shift with proximaTentativa above 0
     * shows the waiting-for-connection text even while sincronizar is also true.
     */
    fun status(loja: ShopKey): String {
        if (vinculos[loja]?.gpsLiberado == true) {
            return "Fora do turno neste celular. Confirmando o encerramento com a loja."
        }
        if (turnoLoja != loja) return "Fora do turno."
        if (ativo && !contexto.permiteGps()) {
            return "Turno ativo. Permissão de localização negada."
        }
        return when {
            ativo && !turno.disponivel ->
                "Turno ativo. Ligue a localização nos ajustes do celular."
            ativo && proximaTentativa > 0 ->
                "Turno ativo no celular. Aguardando conexão com a loja."
            ativo && sincronizar ->
                "Turno ativo no celular. Sincronizando com a loja…"
            ativo -> AVISO_TURNO
            podeEncerrarNesteAparelho(loja) ->
                "Aguardando confirmação da loja. Toque em Encerrar turno para liberar este aparelho."
            else -> "Aguardando confirmação da loja."
        }
    }

    /**
     * Refused while a request is in flight or while this store owns the shift. A released record
     * is kept and marked gpsDesvinculado so its pending shutdown can still be sent; any other
     * record is removed.
     */
    fun desvincular(loja: ShopKey) {
        if (ocupado || turnoLoja == loja) {
            mensagem = "Aguarde a conexão ou o encerramento do turno desta loja."
            return
        }
        val registro = vinculos[loja] ?: return
        runCatching {
            salvar(
                if (registro.gpsLiberado) {
                    vinculos + (loja to registro.copy(gpsDesvinculado = true))
                } else {
                    vinculos - loja
                },
            )
        }.onSuccess {
            mensagem = "Vínculo removido deste celular. Revogue o aparelho também no painel."
        }.onFailure {
            mensagem = "Falha ao remover o vínculo do entregador."
        }
    }

    /**
     * aoFalhar receives every refusal, and aoTerminar runs only after the new record is saved.
     */
    fun vincular(
        raw: String,
        aoFalhar: (String) -> Unit = {},
        aoTerminar: () -> Unit,
    ) {
        fun recusar(aviso: String) {
            mensagem = aviso
            aoFalhar(aviso)
        }

        // A busy state or a failed load calls aoFalhar without changing mensagem.
        if (ocupado || falhaCofre) {
            aoFalhar("O vínculo ainda não está disponível. Tente novamente.")
            return
        }
        val pacote =
            try {
                PairCode.parse(raw)
            } catch (_: InvalidPairCode) {
                recusar(pairingMessage(InvalidPairCode()))
                return
            }
        // The trailing slash is removed so the origin check and the ShopKey use the same form.
        val endereco = pacote.endpoint.removeSuffix("/")
        val papelCorreto = pacote.papel == "entregador"
        val origemEsperada =
            endereco in setOf(
                "https://app.painel.example",
                "https://app-teste.painel.example",
            )
        // The code must be exactly 32 lowercase hex characters.
        val codigoCurto = Regex("[a-f0-9]{32}").matches(pacote.code)
        if (!papelCorreto || !origemEsperada || !codigoCurto) {
            recusar(pairingMessage(InvalidPairCode()))
            return
        }
        val chave = ShopKey(endereco, pacote.shop)
        val registro = vinculos[chave]
        // Refused for a store with a running shift or a pending released shutdown, because saving
        // would replace the record and secret those still use.
        if (turnoLoja == chave || registro?.gpsLiberado == true) {
            recusar("Encerre o turno desta loja antes de renovar seu vínculo.")
            return
        }
        // ocupado also keeps enviar idle until pairing finishes.
        ocupado = true
        mensagem = "Vinculando celular do entregador…"
        rede.execute {
            val resultado =
                runCatching {
                    val inicial = State(endpoint = endereco)
                    val resposta =
                        servidor.post(
                            inicial,
                            "vincular",
                            mapOf(
                                "loja_id" to pacote.shop,
                                "codigo" to pacote.code,
                            ),
                        )
                    // The response must be ok, echo the same shop and carry a secret in the
                    // expected pattern. Otherwise HttpFailure(null) becomes a pairing message.
                    if (
                        !resposta.ok ||
                        resposta.shop != pacote.shop ||
                        !resposta.secret.matches(Regex("gps_[a-f0-9-]{72}"))
                    ) {
                        throw HttpFailure(null)
                    }
                    inicial.copy(
                        shop = resposta.shop,
                        secret = resposta.secret,
                    )
                }
            principal.post {
                ocupado = false
                // The save happens on the main thread, and a save failure reaches onFailure just
                // like a network failure. A non-Exception throwable is reported as
                // HttpFailure(null).
                resultado.mapCatching { novo -> salvar(vinculos + (chave to novo)) }
                    .onSuccess {
                        mensagem = ""
                        aoTerminar()
                    }
                    .onFailure { recusar(pairingMessage(it as? Exception ?: HttpFailure(null))) }
            }
        }
    }

    /**
     * pendingGps is saved before any memory changes, so a failed save leaves no shift
     * behind. configurar then forces a sync, and novoTurno asks the server to restart the shift.
     */
    fun iniciar(loja: ShopKey) {
        if (turnoLoja != null || ocupado) {
            mensagem = "Encerre o turno atual e aguarde a confirmação antes de iniciar outro."
            return
        }
        val registro = vinculos[loja] ?: return
        if (registro.gpsLiberado) {
            mensagem = "Aguarde a confirmação do encerramento para iniciar outro turno nesta loja."
            return
        }
        runCatching {
            salvar(vinculos + (loja to registro.copy(pendingGps = true)))
        }.onFailure {
            mensagem = "Não foi possível guardar o turno neste celular."
            // This return exits iniciar itself, because onFailure takes an inline lambda.
            return
        }
        turnoLoja = loja
        configurar(true, false)
        novoTurno = true
        principal.removeCallbacks(reenviarEncerramento)
        iniciarColetaQuandoPossivel()
        enviar()
    }

    /**
     * turnoLoja stays set after this. The end message sent by enviar must be confirmed before it
     * clears.
     */
    fun encerrar(loja: ShopKey) {
        if (!ativo || turnoLoja != loja) return
        configurar(false, false)
        novoTurno = false
        coletaSolicitada = false
        contexto.stopService(Intent(contexto, GpsService::class.java))
        enviar()
    }

    /**
     * The released record from liberarGps is saved first. Clearing turnoLoja and incrementing
     * revisao then makes any in-flight send result get dropped.
     */
    fun encerrarNesteAparelho(loja: ShopKey) {
        if (!podeEncerrarNesteAparelho(loja)) return
        val liberado = credencial.liberarGps(ativo, proximaTentativa) ?: return
        runCatching { salvar(vinculos + (loja to liberado)) }
            .onSuccess {
                val nomeLoja = lojaNome(loja.shop)
                turnoLoja = null
                sincronizar = false
                revisao++
                principal.removeCallbacks(reenviarEncerramento)
                mensagem =
                    "Turno liberado neste celular. O encerramento no servidor de " +
                        "$nomeLoja ficou pendente."
                if (!agendarEncerramentosLiberados()) {
                    mensagem += " Encerre o turno no painel da loja."
                }
            }
            .onFailure {
                mensagem = "Não foi possível liberar o turno neste celular."
            }
    }

    /**
     * Returns true when nothing needs scheduling or the job is pending or accepted. Returns false
     * when the scheduler is missing, throws or rejects the job.
     */
    private fun agendarEncerramentosLiberados(): Boolean {
        if (vinculos.values.none(State::gpsLiberado)) return true
        val agendador =
            contexto.getSystemService(
                JobScheduler::class.java,
            ) ?: return false
        // Uma tarefa já pendente com o mesmo id é mantida.
        return runCatching {
            if (agendador.getPendingJob(JOB_ENCERRAR_GPS) != null) return@runCatching true
            val serviço =
                ComponentName(
                    contexto,
                    EncerramentoGpsService::class.java,
                )
            // Job 894 needs any network, persists across reboots and backs off linearly starting
            // at 10 seconds.
            val tarefa =
                JobInfo.Builder(JOB_ENCERRAR_GPS, serviço)
                    .setRequiredNetworkType(
                        JobInfo.NETWORK_TYPE_ANY,
                    ).setPersisted(true)
                    .setBackoffCriteria(
                        10_000,
                        JobInfo.BACKOFF_POLICY_LINEAR,
                    ).build()
            agendador.schedule(tarefa) == JobScheduler.RESULT_SUCCESS
        }.getOrDefault(false)
    }

    /**
     * Returns false when nothing is pending, and true once work has been posted. aoTerminar(true)
     * means released records remain. After a failed load it reports true without sending, so the
     * work is tried again later.
     */
    fun enviarEncerramentosLiberados(
        aindaExecutando: () -> Boolean,
        aoTerminar: (Boolean) -> Unit,
    ): Boolean {
        if (falhaCofre) {
            principal.post {
                if (aindaExecutando()) aoTerminar(true)
            }
            return true
        }
        val pendentes =
            vinculos.values.filter(State::gpsLiberado)
        if (pendentes.isEmpty()) return false
        redeEncerramentos.execute {
            // Each pending record is sent in turn on redeEncerramentos, and the results are keyed
            // by ShopKey.
            val resultados =
                pendentes.associate { registro ->
                    registro.key to registro.reenviarEncerramentoGps(servidor)
                }
            principal.post {
                if (!aindaExecutando()) return@post
                // Results are merged into the current vinculos on the main thread. A null from
                // aplicarEncerramentoGps removes that record.
                val atualizados = vinculos.toMutableMap()
                resultados.forEach { (chave, novo) ->
                    val atual = atualizados.getValue(chave)
                    val proximo =
                        atual.aplicarEncerramentoGps(novo)
                    if (proximo == null) {
                        atualizados.remove(chave)
                    } else {
                        atualizados[chave] = proximo
                    }
                }
                // The map is saved only when something changed. If the save fails, vinculos keeps
                // the old records, so aoTerminar still reports them as released.
                if (atualizados != vinculos) {
                    runCatching { salvar(atualizados) }.onFailure {
                        mensagem =
                            "Não foi possível guardar a confirmação " +
                                "do encerramento neste celular."
                    }
                }
                aoTerminar(
                    vinculos.values.any(
                        State::gpsLiberado,
                    ),
                )
            }
        }
        return true
    }

    /**
     * Acts only during an active shift, and only when availability actually changes.
     */
    fun disponibilidade(disponivel: Boolean) {
        if (ativo && turno.disponivel != disponivel) configurar(true, disponivel)
    }

    /**
     * Resets the backoff and the shutdown error and increments revisao, so in-flight results are
     * ignored. It also forces a shift-state sync.
     */
    private fun configurar(
        ativo: Boolean,
        disponivel: Boolean,
    ) {
        turno.configurar(ativo, disponivel)
        sincronizar = true
        revisao++
        proximaTentativa = 0
        falhaEnvioEncerramento = false
        mensagem = ""
    }

    /**
     * Hands the sample to turno with the current clock, then tries to send.
     */
    fun coletar(location: Location) {
        turno.receber(
            AmostraGps(
                location.latitude,
                location.longitude,
                location.accuracy.toDouble(),
                location.time,
            ),
            System.currentTimeMillis(),
        )
        enviar()
    }

    fun enviar() {
        val agora = System.currentTimeMillis()
        // Nothing is sent while a request is in flight, the credential has no secret or the
        // backoff has not passed.
        if (ocupado || credencial.secret.isEmpty() || agora < proximaTentativa) return
        // While sincronizar is set, no position is taken, so the shift state goes out first.
        val posição = if (sincronizar) null else turno.paraEnviar(agora)
        // A heartbeat shift message goes out when the shift is active and has no position for 30
        // seconds. For example, ultimoContato 100000 and agora 130000 give 30000, which is at
        // least 30000, so it sends.
        val turnoParcial = sincronizar || (ativo && posição == null && agora - ultimoContato >= 30_000)
        if (!turnoParcial && posição == null) return
        val alvo = credencial
        val revisãoAtual = revisao
        val reiniciar = novoTurno
        val dados =
            if (posição == null) {
                mapOf(
                    "em_turno" to ativo,
                    "indisponivel" to !turno.disponivel,
                    "reiniciar" to reiniciar,
                )
            } else {
                mapOf(
                    "lat" to posição.lat,
                    "lng" to posição.lng,
                    "precisao_m" to posição.precisao,
                    "amostra_em" to posição.horario,
                )
            }
        // alvo, revisao and novoTurno are captured before the request, so the result is judged
        // against the state at send time.
        ocupado = true
        rede.execute {
            val resultado =
                runCatching {
                    val resposta =
                        servidor.post(
                            alvo,
                            if (turnoParcial) "turno" else "posicao",
                            dados,
                        )
                    if (!resposta.ok) throw HttpFailure(null)
                }
            principal.post {
                // If the shift store changed while the request ran, the result is dropped and the
                // loop stops.
                if (turnoLoja != alvo.key) {
                    ocupado = false
                    return@post
                }
                var recarregar = true
                if (resultado.isSuccess) {
                    // novoTurno clears only when this shift message carried reiniciar and no
                    // reconfiguration happened since.
                    if (turnoParcial && reiniciar && revisãoAtual == revisao) novoTurno = false
                } else {
                    val erro = resultado.exceptionOrNull()
                    // InvalidLink ends the shift and deletes the binding. If the deletion cannot
                    // be saved, the send is tried again after 10 seconds.
                    if (erro is InvalidLink) {
                        encerrar(alvo.key)
                        val apagado = runCatching { salvar(vinculos - alvo.key) }
                        if (apagado.isSuccess) {
                            turnoLoja = null
                            sincronizar = false
                            mensagem =
                                "Vínculo de ${lojaNome(alvo.shop)} cancelado. " +
                                    "Peça outro código à loja."
                        } else {
                            proximaTentativa = System.currentTimeMillis() + 10_000
                            principal.postDelayed(reenviarEncerramento, 10_000)
                            mensagem = "Falha ao remover o vínculo cancelado."
                        }
                        recarregar = false
                    } else if (revisãoAtual == revisao) {
                        // A 409 on a position switches to a shift-state sync after 5 seconds.
                        // Other errors wait 10 seconds, and for an ended shift they also enable
                        // local release and schedule a resend.
                        if (
                            posição != null &&
                            erro is HttpFailure &&
                            erro.code == 409
                        ) {
                            sincronizar = true
                            proximaTentativa = System.currentTimeMillis() + 5_000
                        } else {
                            proximaTentativa = System.currentTimeMillis() + 10_000
                            if (!ativo) {
                                falhaEnvioEncerramento = true
                                principal.removeCallbacks(reenviarEncerramento)
                                principal.postDelayed(reenviarEncerramento, 10_000)
                            }
                        }
                    }
                    // A failed request never reaches the success handling below.
                    recarregar = false
                }
                if (recarregar && revisãoAtual == revisao) {
                    if (resultado.isSuccess) {
                        proximaTentativa = 0
                        falhaEnvioEncerramento = false
                        ultimoContato = System.currentTimeMillis()
                        if (turnoParcial) {
                            sincronizar = false
                            // A confirmed end saves pendingGps as false and frees turnoLoja.
                            // If that save fails, the sync and a 10-second resend are kept.
                            if (!ativo) {
                                val liberado =
                                    runCatching {
                                        salvar(
                                            vinculos + (
                                                alvo.key to
                                                    alvo.copy(
                                                        pendingGps = false,
                                                    ) // O servidor confirmou a saída.
                                            ),
                                        )
                                    }
                                if (liberado.isSuccess) turnoLoja = null else {
                                    sincronizar = true
                                    proximaTentativa =
                                        System.currentTimeMillis() + 10_000
                                    principal.postDelayed(
                                        reenviarEncerramento,
                                        10_000,
                                    )
                                }
                            }
                        }
                        // Only a position that was actually sent is confirmed to turno.
                        posição?.let(turno::confirmar)
                    }
                }
                // ocupado is cleared before enviar runs again, so the loop continues while there
                // is something to send and no backoff.
                ocupado = false
                enviar()
            }
        }
    }

    // Reenvia o encerramento pendente se o turno continuar desligado.
    private val reenviarEncerramento = Runnable { if (!ativo) enviar() }
}
