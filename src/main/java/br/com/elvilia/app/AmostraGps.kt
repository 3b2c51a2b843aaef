/*
 * Holds one GPS fix and checks that it can be trusted before use. distancia gives the great-circle
 * distance between two fixes.
 */
package br.com.elvilia.app

data class AmostraGps(
    val lat: Double,
    val lng: Double,
    val precisao: Double,
    val horario: Long,
) {
    /** Coordenadas válidas, precisão positiva finita e carimbo próximo do agora. */
    fun valida(agora: Long): Boolean =
        lat in -90.0..90.0 &&
            lng in -180.0..180.0 &&
            precisao.isFinite() && precisao > 0.0 &&
            horario >= agora - 15 * 60_000L && horario <= agora + 2 * 60_000L

    /** Distância curta em metros. */
    fun distancia(outra: AmostraGps): Double {
        val raioTerra = 6_371_000.0
        val lat1 = Math.toRadians(lat)
        val lat2 = Math.toRadians(outra.lat)
        val gradiente = Math.sin((lat2 - lat1) / 2)
        val longitude = Math.sin(Math.toRadians(outra.lng - lng) / 2)
        val a = gradiente * gradiente +
            Math.cos(lat1) * Math.cos(lat2) * longitude * longitude
        // This is the haversine formula. Clamping a to [0, 1] keeps rounding error from making
        // sqrt or asin return NaN.
        return 2 * raioTerra * Math.asin(Math.sqrt(a.coerceIn(0.0, 1.0)))
    }
}
