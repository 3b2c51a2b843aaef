/*
 * Runs a foreground service for a delivery shift that keeps location updates registered and passes
 * each fix to EntregadorGps. onStartCommand stops at once unless EntregadorGps.ativo and
 * permiteGps allow it. It then shows an ongoing notification and starts the conferir loop, which
 * calls observar and then EntregadorGps.enviar every 5 seconds. observar and the provider
 * callbacks share registrados, so updates are requested again only when the set of enabled
 * providers changes. onDestroy cancels the loop and the updates and reports no availability.
 */
package br.com.elvilia.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class GpsService : Service(), LocationListener {
    private val relogio = Handler(Looper.getMainLooper())
    private lateinit var localizacao: LocationManager
    /**
     * Holds the providers whose requestLocationUpdates call succeeded, not just those that are
     * enabled.
     */
    private var registrados: Set<String> = emptySet()

    private val conferir = object : Runnable {
        override fun run() {
            // Returning without posting again ends the loop once the shift is no longer active.
            if (!EntregadorGps.ativo) return
            observar()
            EntregadorGps.enviar()
            relogio.postDelayed(this, 5000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        EntregadorGps.preparar(this)
        localizacao = checkNotNull(getSystemService(LocationManager::class.java))
    }

    @Suppress("DEPRECATION", "MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!EntregadorGps.ativo || !permiteGps()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val gerenciador = checkNotNull(getSystemService(NotificationManager::class.java))
        gerenciador.createNotificationChannel(
            NotificationChannel(
                CANAL,
                "Turno do entregador",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val abrir = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notificacao = Notification.Builder(this, CANAL)
            .setContentTitle(AVISO_TURNO)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(abrir)
            .setOngoing(true)
            .build()
        // If startForeground throws for any reason, the service stops itself instead of going on
        // without its notification.
        val iniciou = try {
            startForeground(NOTIFICACAO, notificacao)
            true
        } catch (_: Throwable) {
            false
        }
        if (!iniciou) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Removing the callback first keeps repeated start commands from running two loops at
        // once.
        relogio.removeCallbacks(conferir)
        relogio.post(conferir)
        return START_NOT_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun observar() {
        val disponiveis = if (permiteGps())
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { runCatching { localizacao.isProviderEnabled(it) }.getOrDefault(false) }
                .toSet()
        else emptySet()
        // Example: with GPS on and network off, disponiveis is {gps}; if registrados was {gps,
        // network}, all updates are removed and only gps is requested again.
        if (disponiveis != registrados) {
            localizacao.removeUpdates(this)
            // A provider whose request throws is dropped, so registrados can end up smaller than
            // disponiveis.
            registrados = disponiveis.filter { provider ->
                runCatching {
                    localizacao.requestLocationUpdates(
                        provider,
                        5000L,
                        0f,
                        this,
                    )
                }.isSuccess
            }.toSet()
        }
        // Availability is true while at least one provider is registered, and it is reported on
        // every pass of the loop.
        EntregadorGps.disponibilidade(registrados.isNotEmpty())
    }

    @SuppressLint("MissingPermission")
    override fun onLocationChanged(location: Location) {
        // Permission is checked again for each fix because updates may still arrive after it is
        // revoked.
        if (permiteGps()) EntregadorGps.coletar(location)
    }

    override fun onProviderEnabled(provider: String) {
        if (EntregadorGps.ativo) observar()
    }

    @Deprecated("API anterior ao Android 10")
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderDisabled(provider: String) {
        if (EntregadorGps.ativo) observar()
    }

    override fun onDestroy() {
        relogio.removeCallbacks(conferir)
        localizacao.removeUpdates(this)
        EntregadorGps.disponibilidade(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): Nothing? = null

    private companion object {
        const val CANAL = "turno-entregador"
        const val NOTIFICACAO = 719
    }
}
