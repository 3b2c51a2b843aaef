/*
 * Keeps the last accepted GPS sample both as the base for the time and distance filter and as the
 * pending upload until it is confirmed. Turning the shift off or making GPS unavailable drops both
 * samples, and paraEnviar rechecks validity at send time.
 */
package br.com.elvilia.app

/** Filtra as amostras de GPS do turno e guarda a próxima a ser enviada. */
internal class TurnoGps {
    var ativo = false
        private set
    /** Verdadeiro somente quando ativo e disponível ao configurar. */
    var disponivel = false
        private set
    private var anterior: AmostraGps? = null
    private var pendente: AmostraGps? = null

    fun configurar(ativo: Boolean, disponivel: Boolean) {
        this.ativo = ativo
        this.disponivel = ativo && disponivel
        if (!this.disponivel) {
            anterior = null
            pendente = null
        }
    }

    fun receber(nova: AmostraGps, agora: Long) {
        if (!disponivel || !nova.valida(agora)) return
        val base = anterior
        if (base != null) {
            // Samples with the same or an earlier timestamp are dropped.
            if (nova.horario <= base.horario) return
            // Ignora amostras com menos de 30 s e menos de 25 m da anterior.
            val deslocamento = nova.horario - base.horario < 30000L &&
                nova.distancia(base) < 25.0
            // Example: 10 s and 12 m after the base sample is dropped, while 10 s and 40 m, or 35
            // s and 5 m, is kept.
            if (deslocamento) return
        }
        anterior = nova
        pendente = nova
    }

    fun paraEnviar(agora: Long): AmostraGps? =
        pendente?.takeIf { ativo && disponivel && it.valida(agora) }

    /** Limpa a pendência apenas se ainda for a mesma amostra confirmada. */
    fun confirmar(amostra: AmostraGps) {
        // Identity check: if a newer sample replaced pendente while an older one was being sent,
        // confirming the older one leaves the newer one pending.
        if (pendente === amostra) pendente = null
    }
}

/*
 * State extensions for closing the GPS part of a shift: they release the GPS slot, resend
 * em_turno=false to the server, and fold the result back into the state.
 */
internal val State.ocupaTurnoGps: Boolean
    get() = pendingGps && !gpsLiberado

internal fun State.podeLiberarGps(
    ativo: Boolean,
    proximaTentativa: Long,
): Boolean = ocupaTurnoGps && !ativo && proximaTentativa > 0L

internal fun State.liberarGps(
    ativo: Boolean,
    proximaTentativa: Long,
): State? =
    takeIf { podeLiberarGps(ativo, proximaTentativa) }
        ?.copy(gpsLiberado = true)

internal fun State.reenviarEncerramentoGps(servidor: PrintServer): EncerramentoGps =
    runCatching { servidor.post(this, "turno", mapOf("em_turno" to false)) }.fold(
        onSuccess = { if (it.ok) EncerramentoGps.CONFIRMADO else EncerramentoGps.PENDENTE },
        onFailure = { falha -> if (falha is InvalidLink) EncerramentoGps.REVOGADO else EncerramentoGps.PENDENTE },
    )

internal fun State.aplicarEncerramentoGps(resultado: EncerramentoGps): State? = when (resultado) {
    // Returns null when gpsDesvinculado is set or the link was revoked, and the unchanged state
    // while the close is still pending.
    EncerramentoGps.CONFIRMADO ->
        if (gpsDesvinculado) null else copy(pendingGps = false, gpsLiberado = false)
    EncerramentoGps.PENDENTE -> this
    EncerramentoGps.REVOGADO -> null
}
