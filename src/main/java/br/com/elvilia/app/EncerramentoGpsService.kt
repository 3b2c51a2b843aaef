/*
 * Runs a scheduled job through EntregadorGps.enviarEncerramentosLiberados and keeps the current
 * JobParameters in emExecucao, so the sender's ativo check turns false once the job stops or
 * finishes.
 */
package br.com.elvilia.app

import android.app.job.JobParameters
import android.app.job.JobService

class EncerramentoGpsService : JobService() {
    private var emExecucao: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        EntregadorGps.preparar(this, agendarPendencias = false)
        emExecucao = params
        val iniciou = EntregadorGps.enviarEncerramentosLiberados(
            aindaExecutando = { emExecucao === params },
            aoTerminar = { reprogramar -> emExecucao = null; jobFinished(params, reprogramar) },
        )
        if (!iniciou) emExecucao = null
        return iniciou
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (emExecucao === params) emExecucao = null
        // Returning true asks the system to reschedule the stopped job.
        return true
    }
}
