/*
 * Starts printing when the phone starts, if the settings screen's "Iniciar com o celular" is on
 * (the "boot" key of settings()) and Bluetooth may be used: PrintService with no action, as the
 * settings screen's send(null) does.
 */
package br.com.elvilia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!context.settings().getBoolean("boot", false) || !context.canUseBluetooth()) return
        context.startForegroundService(Intent(context, PrintService::class.java))
    }
}
