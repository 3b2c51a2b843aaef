/*
 * Classifies URLs for the app. codigoLogin pulls a login code out of either an https login-page
 * fragment or a painel-app custom-scheme path. trocaConcluida recognises the two panel pages that
 * end a login exchange. destino decides whether a URL stays in the panel, starts Google sign-in,
 * goes to an external app, or is blocked.
 */
package br.com.elvilia.app

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

object PainelLinks {
    enum class Destino { PAINEL, GOOGLE, EXTERNO, BLOQUEADO }

    private val hosts = setOf("app.painel.example", "app-teste.painel.example")
    private val formatoCodigo = Regex("[A-Za-z0-9_-]{43}")

    fun codigoLogin(url: String): String? {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return null
        }
        // Any query string rejects the URL outright, so the code can only come from the fragment
        // or the path.
        if (uri.rawQuery != null) return null
        val codigo = when {
            uri.scheme == "https" &&
                uri.rawAuthority == "www.painel.example" &&
                uri.rawPath == "/app/login" -> uri.rawFragment
            uri.scheme == "painel-app" &&
                uri.rawAuthority == "login" &&
                uri.rawFragment == null -> uri.rawPath?.removePrefix("/")
            else -> null
        }
        // The code must be exactly 43 characters from A-Z, a-z, 0-9, underscore or hyphen; a
        // custom-scheme path "/abc" becomes "abc", fails the match and gives null.
        return codigo?.takeIf { formatoCodigo.matches(it) }
    }

    fun trocaConcluida(origem: String, url: String): Boolean =
        url == "$origem/admin/#login-android-concluido" ||
            url == "$origem/admin/entregas/vincular-celular#login-android-concluido"

    fun destino(url: String): Destino {
        val uri = try {
            URI(url)
        } catch (_: IllegalArgumentException) {
            return Destino.BLOQUEADO
        } catch (_: URISyntaxException) {
            return Destino.BLOQUEADO
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme in setOf("geo", "tel", "mailto", "whatsapp", "waze")) return Destino.EXTERNO
        // Only https URLs with no user info and a parsed host go further; a URL with no scheme
        // also ends up here as BLOQUEADO.
        if (scheme != "https" || uri.userInfo != null || uri.host == null) return Destino.BLOQUEADO
        // The host is lowercased before the lookup, so letter case cannot slip past the two panel
        // hosts.
        if (uri.host.lowercase(Locale.ROOT) !in hosts) return Destino.EXTERNO
        // A panel host is blocked on any explicit port other than 443; -1 means no port was given.
        if (uri.port != -1 && uri.port != 443) return Destino.BLOQUEADO
        return when (uri.rawPath) {
            "/api/auth/google/inicio" -> Destino.GOOGLE
            "/api/auth/plataforma" -> Destino.EXTERNO
            else -> Destino.PAINEL
        }
    }
}
