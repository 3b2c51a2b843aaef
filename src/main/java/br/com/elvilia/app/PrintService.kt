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
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.util.concurrent.Executors

fun Context.settings(): SharedPreferences =
    getSharedPreferences("impressao", Context.MODE_PRIVATE)

fun Context.printLinks(
    rewriteLegacy: Boolean,
    store: StateStore = StateStore(this),
): List<State> {
    val settings = settings()
    // store.load hands the lambda a base State, and the lambda returns a copy with printer
    // replaced. Missing settings fall back to the same defaults as PrinterConfig: empty address,
    // no BLE, width 58 and letter "normal".
    return store.load(rewriteLegacy) { base ->
        base.copy(
            printer = PrinterConfig(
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

/*
 * Keeps Bluetooth receipt printing running as a foreground service for one or more linked shops.
 * Each start intent is queued on a single background worker, where operate handles the action
 * (pair, configure, test print, unlink, or a plain poll) and updates the shared static status. It
 * then posts back to the main thread to refresh the notification and schedule the next poll.
 * Agents are loaded from the store once, nextPoll holds elapsedRealtime deadlines, and open
 * printer connections are pruned to the addresses still in use. Only the run belonging to the
 * newest start id may reschedule or stop the service.
 */
class PrintService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val store by lazy { StateStore(this) }
    /**
     * Keyed by shop in insertion order, so polling visits shops in load or pairing order; it is
     * only touched from the worker thread.
     */
    private val agents = linkedMapOf<ShopKey, Agent>()
    /**
     * Per-shop elapsedRealtime deadline in milliseconds; a missing entry means the shop is due
     * now.
     */
    private val nextPoll = linkedMapOf<ShopKey, Long>()
    private val printers = PrinterConnections(::openConnection)
    private var loaded = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Lets a run that finishes after a newer start skip notifying and scheduling.
     */
    @Volatile private var latestStartId = 0
    @Volatile private var active = true
    /**
     * Reads latestStartId when it fires, so the poll it queues counts as current; a null intent
     * selects the polling branch.
     */
    private val poll = Runnable { val id = latestStartId; worker.execute { if (active) operate(null, id) } }

    /**
     * Without Bluetooth permission only this start id is stopped and no restart is requested;
     * otherwise the error notification 2 is cleared and foreground notification 1 is shown before
     * work is queued.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!canUseBluetooth()) {
            reportMissingBluetoothPermission(this)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        printNotifications().cancel(2)
        startForeground(1, printNotification(status, true))
        latestStartId = startId
        // The shared single-thread worker runs operate calls one at a time, which is why the maps
        // need no locking.
        worker.execute { if (active) operate(intent, startId) }
        return START_STICKY
    }
    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Connection factory used by PrinterConnections: the printer must already be bonded, and a
     * dual-mode device lets openPrinter choose BLE or classic, reporting the channel it used
     * through save.
     */
    private fun openConnection(address: String, preferred: Boolean, save: (Boolean) -> Unit): PrintConnection {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: throw BluetoothDisabled()
        val device = adapter.bondedDevices.firstOrNull { it.address == address } ?: throw PrinterUnavailable()
        return openPrinter(preferred, device.type == BluetoothDevice.DEVICE_TYPE_DUAL, { ble ->
            if (ble) BlePrinter(this, device) else classic(device)
        }, save)
    }

    private fun prepare(config: PrinterConfig, printer: ReconnectingPrinter) {
        if (!canUseBluetooth()) throw BluetoothPermissionDenied()
        if (config.address.isBlank()) throw PrinterNotSaved()
        // BluetoothDisabled, including the one thrown inside this block, and
        // BlePrinterNotRecognized are rethrown before the generic clause so they are not turned
        // into PrinterUnavailable.
        try {
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            if (adapter?.isEnabled != true) throw BluetoothDisabled()
            printer.prepare()
        } catch (e: SecurityException) {
            throw BluetoothPermissionDenied()
        } catch (error: BluetoothDisabled) {
            throw error
        } catch (error: BlePrinterNotRecognized) {
            throw error
        } catch (e: Exception) {
            throw PrinterUnavailable()
        }
    }

    private fun updateWakeLock(required: Boolean) {
        // Acquires at most one partial wake lock; repeated calls with the same flag change
        // nothing.
        if (required && wakeLock == null) wakeLock = checkNotNull(getSystemService(PowerManager::class.java)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lumora:impressao").apply { acquire() }
        else if (!required) { wakeLock?.release(); wakeLock = null }
    }
    /**
     * The persist callback rewrites the whole store as every other agent's state plus the saved
     * one, so an agent not yet in the map is still written.
     */
    private fun agent(state: State) = Agent(state, { saved -> store.save(agents.values.map { it.state }.filterNot { it.key == saved.key } + saved) }, HttpsPrintServer(), SystemClock::elapsedRealtime)
    private fun operate(intent: Intent?, startId: Int) {
        val endpoint = intent?.getStringExtra("endpoint") ?: "https://app.example"
        // The trailing slash is stripped so the same server yields the same key either way.
        val key = ShopKey(endpoint.removeSuffix("/"), intent?.getStringExtra("loja").orEmpty())
        val touchesShop = intent?.action in setOf("vincular", "configurar", "desvincular", "teste")
        // Re-saves the config only when the channel actually used differs from the stored ble
        // flag; null means no print happened, and failures are ignored.
        fun save(owner: Agent, saved: PrinterConfig, used: Boolean?) {
            if (used != null && used != saved.ble) runCatching { owner.configure(saved.copy(ble = used)) }
        }
        try {
            if (!loaded) {
                printLinks(true, store).forEach { agents[it.key] = agent(it) }
                loaded = true
            }
            val current = agents[key]
            when (intent?.action) {
                "vincular" -> {
                    // The agent enters the map only after pair returns, so a failed pairing leaves
                    // agents unchanged.
                    val linked = current ?: agent(State())
                    linked.pair(key.endpoint, key.shop, intent.getStringExtra("codigo").orEmpty())
                    agents[key] = linked
                    // Clearing the deadline makes this shop due on the next poll.
                    nextPoll.remove(key)
                    status = linked.status
                }
                "configurar" -> {
                    if (current == null) {
                        status = "Loja sem vínculo de impressão. Vincule a loja antes de configurar a impressora."
                    } else {
                        // A "recebido" phase throws IllegalStateException, which the catch reports
                        // as a configuration that was not saved.
                        check(current.state.phase != "recebido")
                        val saved = PrinterConfig(intent.getStringExtra("address").orEmpty(), intent.getBooleanExtra("ble", false), intent.getIntExtra("width", 58), intent.getStringExtra("letter") ?: "normal")
                        current.configure(saved)
                        nextPoll.remove(key)
                        status = "Impressora salva para ${lojaNome(key.shop)}."
                    }
                }
                "teste" -> {
                    checkNotNull(current)
                    val saved = current.state.printer
                    if (saved.address.isBlank()) throw PrinterNotSaved()
                    val connection = printers.forAddress(saved.address, saved.ble)
                    prepare(saved, connection.printer)
                    // "grande" gives 2, "intermediaria" gives 3, and any other value gives 1.
                    val size = if (saved.letter == "grande") 2 else if (saved.letter == "intermediaria") 3 else 1
                    connection.printer.print(Ticket.bytes("TESTE LUMORA\nAção, café e pão", saved.width, size = size))
                    save(current, saved, connection.channel)
                    status = "Via de teste enviada. Confira o papel."
                }
                "desvincular" -> {
                    checkNotNull(current)
                    // The store is written before the map changes, so if saving throws, the agent
                    // stays linked.
                    store.save(agents.filterKeys { it != key }.values.map { it.state })
                    agents.remove(key)
                    nextPoll.remove(key)
                    status = "Vínculo removido deste celular. Revogue o aparelho também no painel."
                }
                else -> {
                    // No explicit action: poll every shop whose interval has elapsed.
                    agents.forEach { (currentKey, currentAgent) ->
                        if (active && SystemClock.elapsedRealtime() >= (nextPoll[currentKey] ?: 0L)) {
                            val saved = currentAgent.state.printer
                            // With no saved address, connection is null and the prepare callback
                            // throws PrinterNotSaved.
                            val connection = saved.address.takeIf(String::isNotBlank)?.let { printers.forAddress(it, saved.ble) }
                            var used: Boolean? = null
                            currentAgent.tick(saved.width, saved.letter, { prepare(saved, connection?.printer ?: throw PrinterNotSaved()) }, { bytes -> val entry = checkNotNull(connection); entry.printer.print(bytes); used = entry.channel })
                            save(currentAgent, saved, used)
                            // For example, seconds = 10 puts the next poll 10,000 ms later; if
                            // tick throws, the exception leaves forEach, this shop keeps its old
                            // deadline and later shops wait for the next run.
                            nextPoll[currentKey] = SystemClock.elapsedRealtime() + currentAgent.seconds * 1000L
                        }
                    }
                    status = if (agents.isEmpty()) "Sem vínculo de impressão. Gere um código no painel."
                    else "Impressão monitorando ${agents.size} loja(s)."
                }
            }
        } catch (error: Exception) {
            status = when (intent?.action) {
                "vincular" -> pairingMessage(error)
                "configurar" -> "Configuração não salva. Aguarde a via reservada ou confira a fila no painel."
                "teste" -> printerMessage(error) ?: "Teste interrompido. Confira a impressora e o papel antes de tentar de novo."
                "desvincular" -> "Falha ao remover o vínculo local."
                else -> "Impressão indisponível. Confira as permissões e a configuração."
            }
        }
        // Recorded even on failure, paired with the error message.
        if (touchesShop && key.shop.isNotEmpty()) ultimaAcao = key to status
        // Closes connections to printers that no linked shop references any more.
        printers.retain(agents.values.map { it.state.printer.address }.toSet())
        shops = agents.values.map { Shop(it.state.key, it.state.printer, it.status) }
        val monitoring = agents.isNotEmpty()
        val now = SystemClock.elapsedRealtime()
        // Earliest deadline minus now, at least 250 ms: deadlines at now+3000 and now+8000 give
        // 3000, and a shop with no deadline gives 250; with no agents, 5000 is computed but the
        // service stops instead.
        val delay = agents.keys.minOfOrNull { nextPoll[it] ?: now }?.minus(now)?.coerceAtLeast(250L) ?: 5_000L
        // The wake lock is held while any shop has a printer address saved.
        updateWakeLock(agents.values.any { it.state.printer.address.isNotBlank() })
        main.post {
            // Runs on the main thread, so notify and poll scheduling happen there; stale or
            // destroyed runs do nothing.
            if (!active || latestStartId != startId) return@post
            checkNotNull(getSystemService(NotificationManager::class.java)).notify(1, printNotification(status, true))
            main.removeCallbacks(poll)
            if (monitoring) main.postDelayed(poll, delay) else stopSelf(startId)
        }
    }

    /**
     * Clearing active makes queued work skip; connections and the wake lock are released on the
     * worker so this happens after any running operate.
     */
    override fun onDestroy() {
        active = false
        main.removeCallbacks(poll)
        worker.execute { printers.retain(emptySet()); updateWakeLock(false) }
        super.onDestroy()
    }

    data class Shop(val key: ShopKey, val printer: PrinterConfig, val status: String)

    companion object {
        private val worker = Executors.newSingleThreadExecutor()
        @Volatile internal var shops: List<Shop> = emptyList()
            private set
        @Volatile internal var ultimaAcao: Pair<ShopKey, String>? = null
            private set
        @Volatile var status = "Abra o app para iniciar a impressão."
            private set

        /**
         * Shown as the separate notification 2, which the next start that has permission cancels.
         */
        fun reportMissingBluetoothPermission(context: Context) {
            val message = checkNotNull(printerMessage(BluetoothPermissionDenied()))
            status = message
            context.printNotifications().notify(2, context.printNotification(message, false))
        }
    }
}
