/*
 * State extensions for closing the GPS part of a shift: they release the GPS slot, resend
 * em_turno=false to the server, and fold the result back into the state.
 */
package br.com.elvilia.app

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
