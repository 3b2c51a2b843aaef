/*
 * Rebuilds a Job from the nested "trabalho" object that StateStore writes; if id, posse or
 * conteudo is missing, it throws.
 */
package br.com.elvilia.app

import org.json.JSONObject

internal fun JSONObject.job(): Job? = optJSONObject("trabalho")?.let { t ->
    Job(
        t.getString("id"), t.getString("posse"), t.getString("conteudo"),
        // qr ausente fica null; tamanho padrao 1.
        t.optJSONArray("qr")?.let { q -> (0 until q.length()).map { q.getString(it) } },
        t.optInt("tamanho", 1),
    )
}
