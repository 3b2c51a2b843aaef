/*
 * Provides Context helpers for printing. A private preferences file named "impressao" holds the
 * printer settings. printLinks loads States from a StateStore and attaches a PrinterConfig built
 * from those settings. The Bluetooth helpers work out which runtime permissions apply and whether
 * all are granted. The notification helpers create a low-importance channel and build
 * notifications that open MainActivity.
 */
package br.com.elvilia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

fun Context.settings(): SharedPreferences =
    getSharedPreferences("impressao", Context.MODE_PRIVATE)

@Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
    JSONException::class,
)
fun Context.printLinks(
    rewriteLegacy: Boolean,
    store: StateStore = StateStore(this),
): List<State> {
    val settings = settings()
    // store.load hands the lambda a base State, and the lambda returns a copy with printerConfig
    // replaced. Missing settings fall back to the same defaults as PrinterConfig: empty address,
    // no BLE, width 58 and letter "normal".
    return store.load(rewriteLegacy) { base ->
        base.copy(
            printerConfig = PrinterConfig(
                address = settings.getString("address", "") ?: "",
                ble = settings.getBoolean("ble", false),
                width = settings.getInt("width", 58),
                letter = settings.getString("letter", "normal") ?: "normal",
            ),
        )
    }
}

fun Context.bluetoothPermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= 31) {
        listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        )
    } else {
        // Below API 31 the list is empty, so all() in canUseBluetooth is vacuously true.
        emptyList()
    }

fun Context.canUseBluetooth(): Boolean =
    bluetoothPermissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

internal fun Context.printNotifications(): NotificationManager =
    checkNotNull(getSystemService(NotificationManager::class.java)).also { manager ->
        manager.createNotificationChannel(
            NotificationChannel(
                "impressao",
                "Impressão de comandas",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

internal fun Context.printNotification(text: String, ongoing: Boolean): Notification {
    // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT refreshes the
    // single request-0 intent.
    val openApp = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Uses the channel id "impressao", so printNotifications must have run first for the
    // notification to show on Android 8 and above.
    return Notification.Builder(this, "impressao")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("PAINEL")
        .setContentText(text)
        .setStyle(Notification.BigTextStyle().bigText(text))
        .setContentIntent(openApp)
        .setOngoing(ongoing)
        .build()
}
