/*
 * Runs the app's single settings screen: it builds its layout in code, pairs the phone with a shop
 * from a typed code, and lists each linked shop with printer and courier-shift buttons. When
 * launched with the "origemPainel" and "ajustesPainel" extras, every shop is checked against the
 * JSON allow-lists those extras carry; without them everything is allowed. Printer actions reach
 * PrintService as foreground-service intents, and courier actions call EntregadorGps directly.
 * While the screen is resumed, a one-second loop re-reads both services and redraws only what
 * changed, and onPause stops that loop.
 */
package br.com.elvilia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/** Interface mínima: permissões, configuração de impressora e status do serviço. */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var statusGps: TextView
    private lateinit var shopList: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Maps each listed shop to the status TextView created for it in refreshShops. It is cleared
     * and refilled on every rebuild and used on each tick to update the text in place, and the
     * linked map keeps row order.
     */
    private val shopStatus = linkedMapOf<ShopKey, TextView>()
    /**
     * Rows drawn last time, each holding the shop key, its printer config (null for a courier-only
     * shop) and whether a courier link is shown. Freshly computed rows are compared with these to
     * decide whether a full redraw is needed.
     */
    private var rows = emptyList<Triple<ShopKey, PrinterConfig?, Boolean>>()
    /**
     * Print shops read from printLinks(false) in onResume when Bluetooth is not permitted, so they
     * stay listed, with empty status, in place of PrintService.shops.
     */
    private var offlinePrintShops = emptyList<PrintService.Shop>()
    /**
     * Set when Bluetooth permission was found missing, so that the next onResume or permission
     * result that finds it granted restarts the service once through send(null).
     */
    private var bluetoothPermissionMissing = false
    /**
     * Shop whose shift start is waiting for the location permission answer;
     * onRequestPermissionsResult consumes it and clears it.
     */
    private var pendingGps: ShopKey? = null
    private val origemPainel by lazy { intent.getStringExtra("origemPainel") }
    /**
     * Parsed once, on first use. It is null when the extra is absent, and permiteLoja then denies
     * every shop in a panel session.
     */
    private val ajustesPainel by lazy {
        intent.getStringExtra("ajustesPainel")?.let { JSONObject(it) }
    }

    /**
     * Outside a panel session (no origin) every shop passes. Inside one, a missing settings object
     * or list denies, the shop's endpoint must equal the origin exactly, and the shop id must
     * appear in the named list. Example: with origin X and impressao = ["12"], ShopKey(X, "12")
     * passes and ShopKey(Y, "12") is rejected.
     */
    private fun permiteLoja(lista: String, key: ShopKey): Boolean {
        val origem = origemPainel ?: return true
        val ajustes = ajustesPainel ?: return false
        val permitidas = ajustes.optJSONArray(lista) ?: return false
        if (key.endpoint != origem) return false
        for (i in 0 until permitidas.length()) if (permitidas.optString(i) == key.shop) return true
        return false
    }

    /**
     * A courier link counts only if the shop passes the entregas list and some gps entry has the
     * same loja_id and a hash that EntregadorGps.confereVinculo accepts for this key. The first
     * match returns true.
     */
    private fun permiteGpsVinculado(key: ShopKey): Boolean {
        origemPainel ?: return true
        if (!permiteLoja("entregas", key)) return false
        val ajustes = ajustesPainel ?: return false
        val gps = ajustes.optJSONArray("gps") ?: return false
        for (i in 0 until gps.length()) {
            val item = gps.getJSONObject(i)
            if (item.optString("loja_id") == key.shop && EntregadorGps.confereVinculo(key, item.optString("hash"))) {
                return true
            }
        }
        return false
    }

    /** Atualiza o status a cada segundo enquanto a tela está visível. */
    private val refreshStatus = object : Runnable {
        override fun run() {
            // In a panel session, only a last action whose shop passes the impressao list is
            // shown; any other last action leaves the status blank.
            status.text = if (origemPainel == null) PrintService.status
                          else PrintService.ultimaAcao?.takeIf { permiteLoja("impressao", it.first) }?.second.orEmpty()
            // These calls run on every tick, so this screen drives them once per second while it
            // is resumed.
            EntregadorGps.enviar()
            EntregadorGps.iniciarColetaQuandoPossivel()
            refreshShops()
            val aviso = EntregadorGps.aviso()
            if (origemPainel == null) {
                // The GPS warning is shown only outside panel sessions, and it is assigned only
                // when it differs, so the polite live region does not repeat announcements every
                // second.
                if (statusGps.text != aviso) statusGps.text = aviso
            }
            // Re-posts itself each time; onPause removes the pending callback, which ends the
            // loop.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EntregadorGps.preparar(this)
        val prefs = settings()
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val espaco = resources.getDimensionPixelSize(R.dimen.elvilia_space_4)
            setPadding(espaco, espaco, espaco, espaco)
        }
        setContentView(ScrollView(this).apply {
            clipToPadding = false
            // On API 30+ the system-bar insets already known are applied at once, and the listener
            // below keeps the padding current afterwards, returning the insets unconsumed.
            val insets = if (Build.VERSION.SDK_INT >= 30) window.decorView.rootWindowInsets else null
            if (Build.VERSION.SDK_INT >= 30 && insets != null) {
                val barras = insets.getInsets(WindowInsets.Type.systemBars())
                setPadding(barras.left, barras.top, barras.right, barras.bottom)
            }
            setOnApplyWindowInsetsListener { view, barras ->
                view.setPadding(barras.systemWindowInsetLeft, barras.systemWindowInsetTop,
                    barras.systemWindowInsetRight, barras.systemWindowInsetBottom)
                barras
            }
            addView(raiz)
        })

        raiz.addView(TextView(this).apply {
            text = "ACME"
            setTextAppearance(android.R.style.TextAppearance_Material_Headline)
        })
        status = TextView(this).also(raiz::addView)
        val codigo = EditText(this).apply {
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // O código de vínculo fica fora do preenchimento automático e do estado salvo.
            isSaveEnabled = false
        }
        // Pairing controls appear outside panel sessions, or when the panel grants at least one
        // shop under impressao or entregas.
        val podeVincular = origemPainel == null || listOf("impressao", "entregas").any {
            (ajustesPainel?.optJSONArray(it)?.length() ?: 0) > 0
        }
        if (podeVincular) label(raiz, "Código de vínculo", codigo)
        if (podeVincular) button(raiz, "Vincular") {
            // A code that fails to parse shows its own message and stops before any link is
            // attempted.
            val par = try {
                PairCode.parse(codigo.text.toString())
            } catch (erro: InvalidPairCode) {
                message(pairingMessage(erro))
                return@button
            }
            // Removing the trailing slash lets an endpoint typed with "/" still equal the panel
            // origin in permiteLoja.
            val key = ShopKey(par.endpoint.removeSuffix("/"), par.shop)
            if (par.papel == "entregador") {
                // Courier codes are refused when the shop is outside entregas, or when this key is
                // already a courier link that the gps list does not confirm.
                if (!permiteLoja("entregas", key) ||
                    (key in EntregadorGps.lojas && !permiteGpsVinculado(key))) {
                    message("Este vínculo de entregador não está disponível nesta sessão.")
                    return@button
                }
                // The raw code text is passed, not the parsed pair. The first callback shows
                // messages only in panel sessions and while the activity is alive; the second
                // clears the field and, in panel sessions, closes the screen after telling the
                // user to reopen it.
                EntregadorGps.vincular(
                    codigo.text.toString(),
                    { mensagem ->
                        if (origemPainel != null && !isFinishing && !isDestroyed) message(mensagem)
                    },
                    {
                        codigo.text.clear()
                        if (origemPainel != null) {
                            Toast.makeText(
                                this,
                                "Celular vinculado. Abra novamente as configurações para iniciar o turno.",
                                Toast.LENGTH_LONG,
                            ).show()
                            finish()
                        }
                    },
                )
                return@button
            }
            if (!permiteLoja("impressao", key)) {
                message("Sua sessão não permite configurar a impressão desta loja.")
                return@button
            }
            // The field is cleared only when the service intent was started; the endpoint extra
            // keeps the unstripped endpoint.
            if (send("vincular") {
                    putExtra("loja", par.shop); putExtra("codigo", par.code); putExtra("endpoint", par.endpoint)
            }) codigo.text.clear()
        }
        statusGps = TextView(this).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // statusGps is always created so refreshStatus can read it, but it is attached only
        // outside panel sessions.
        if (origemPainel == null) raiz.addView(statusGps)
        shopList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(shopList)
        if (!podeVincular) raiz.addView(TextView(this).apply {
            text = "Sua sessão não tem acesso a vínculos de impressão ou de entregador."
        })
        if (origemPainel == null) raiz.addView(CheckBox(this).apply {
            text = "Iniciar com o celular"
            isChecked = prefs.getBoolean("boot", false)
            // The choice is stored immediately under the "boot" key of settings().
            setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean("boot", checked).apply() }
        })
        button(raiz, "Ajustar economia de bateria") {
            confirm(
                "Permita que o ACME rode em segundo plano para buscar pedidos com a tela apagada. " +
                    "Nos ajustes de bateria, escolha “Sem restrições” se o celular oferecer essa opção.",
            ) { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
        raiz.addView(TextView(this).apply {
            text = "Versão ${packageManager.getPackageInfo(packageName, 0).versionName}"
        })

        // Sessões do painel sem lojas de impressão não iniciam o serviço nem pedem permissões.
        if (origemPainel != null && (ajustesPainel?.optJSONArray("impressao")?.length() ?: 0) <= 0) return
        // With permission, the service starts with no action; askPermissions then requests
        // whatever is still missing, including notifications on API 33+.
        if (canUseBluetooth()) send(null)
        askPermissions()
    }

    private fun label(raiz: LinearLayout, texto: String, campo: View) {
        // The generated id lets labelFor tie the caption to the field for accessibility services.
        campo.id = View.generateViewId()
        raiz.addView(TextView(this).apply { text = texto; labelFor = campo.id })
        raiz.addView(campo)
    }

    private fun button(raiz: LinearLayout, texto: String, clique: () -> Unit) {
        raiz.addView(Button(this).apply { text = texto; setOnClickListener { clique() } })
    }

    /**
     * Starts PrintService as a foreground service with the given action (null only starts it) and
     * the caller's extras. Without Bluetooth permission it reports this to PrintService, asks
     * again and returns false. A start that throws shows a dialog and also returns false.
     */
    private fun send(
        action: String?,
        extras: Intent.() -> Unit = {},
    ): Boolean {
        if (!canUseBluetooth()) {
            PrintService.reportMissingBluetoothPermission(this)
            askPermissions()
            return false
        }
        return runCatching {
            startForegroundService(Intent(this, PrintService::class.java).apply {
                this.action = action
                extras()
            })
        }.onFailure {
            message("Não foi possível iniciar a impressão. Confira as permissões.")
        }.isSuccess
    }

    /**
     * The endpoint and shop id are put before the caller's extras, so a caller's own extras with
     * these names replace them.
     */
    private fun sendTo(
        loja: ShopKey,
        action: String,
        extras: Intent.() -> Unit,
    ): Boolean = send(action) {
        putExtra("endpoint", loja.endpoint)
        putExtra("loja", loja.shop)
        extras()
    }

    /**
     * One choice in the printer spinner; ArrayAdapter shows toString, for example "Name · Clássico
     * (recomendado)" for the classic entry of a dual-mode device.
     */
    private data class Printer(
        val address: String,
        val name: String,
        val ble: Boolean,
        val dual: Boolean = false,
    ) {
        override fun toString(): String =
            "$name · " + if (ble) "BLE" else if (dual) "Clássico (recomendado)" else "Clássico"
    }

    /**
     * Asks only for permissions not yet granted. Request code 1 goes to the non-GPS branch of
     * onRequestPermissionsResult.
     */
    private fun askPermissions() {
        val permissoes = bluetoothPermissions().toMutableList().apply {
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val pendentes = permissoes.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (pendentes.isNotEmpty()) requestPermissions(pendentes.toTypedArray(), 1)
    }

    /**
     * Merges the permitted print shops with the courier links confirmed by permiteGpsVinculado
     * into one row per shop, sorted by display name and then by endpoint. Example: a shop with
     * both becomes (key, config, true), and a courier-only shop becomes (key, null, true).
     */
    private fun refreshShops() {
        val lojas = (if (canUseBluetooth()) PrintService.shops else offlinePrintShops)
            .filter { permiteLoja("impressao", it.key) }
            .associateBy { it.key }
        val gps = EntregadorGps.lojas.filterTo(mutableSetOf()) { permiteGpsVinculado(it) }
        val novas = (lojas.keys + gps).map { Triple(it, lojas[it]?.printer, it in gps) }
            .sortedWith(compareBy({ lojaNome(it.first.shop) }, { it.first.endpoint }))
        // Só redesenha a lista quando as linhas mudam.
        if (novas != rows) {
            // A rebuild drops every old view and status TextView, so shopStatus is refilled in the
            // same order as rows.
            rows = novas
            shopStatus.clear()
            shopList.removeAllViews()
            for ((key, config, entregador) in rows) {
                val nomeBase = lojaNome(key.shop)
                // Shops on any endpoint other than the main one get a test-environment suffix.
                val ambiente = if (key.endpoint == "https://app.painel.example") "" else " · Ambiente de teste"
                val nome = nomeBase + ambiente
                fun button(texto: String, clique: () -> Unit) {
                    shopList.addView(Button(this).apply {
                        text = texto
                        // The shop name in contentDescription lets screen readers tell apart
                        // identical buttons that belong to different shops.
                        contentDescription = "$texto · $nome"
                        setOnClickListener { clique() }
                    })
                }
                shopList.addView(TextView(this).apply { text = nome; setTextAppearance(android.R.style.TextAppearance_Material_Title) })
                shopStatus[key] = TextView(this).also(shopList::addView)
                config?.let {
                    button("Configurar impressora") { configurePrinter(key, it) }
                    button("Imprimir teste") {
                        confirm("Enviar uma via fictícia à impressora salva de $nomeBase?") {
                            sendTo(key, "teste") {}
                        }
                    }
                    button("Desvincular impressão") {
                        confirm(
                            "Remover a impressão de $nomeBase e sua fila local? " +
                                "Confira o papel e a fila da loja. Revogue também no painel."
                        ) { sendTo(key, "desvincular") {} }
                    }
                }
                if (entregador) {
                    button("Iniciar turno") {
                        confirm(
                            "Durante o turno, o ACME envia sua localização a $nomeBase, " +
                                "inclusive com a tela apagada. Você pode encerrar o envio a qualquer momento. " +
                                "Sem permissão, o turno inicia sem localização.",
                        ) {
                            // Starts the shift at once when location is already allowed; otherwise
                            // it remembers the shop and asks for fine and coarse location.
                            if (permiteGps()) EntregadorGps.iniciar(key) else {
                                pendingGps = key
                                requestPermissions(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                    GPS_PERMISSION,
                                )
                            }
                        }
                    }
                    button("Encerrar turno") {
                        // When EntregadorGps allows ending on this device, the user confirms a
                        // local end first; otherwise the end is requested without a dialog.
                        if (EntregadorGps.podeEncerrarNesteAparelho(key)) {
                            confirm(
                                "Você poderá iniciar um turno em outra loja. O app continuará " +
                                    "tentando encerrar o turno de $nomeBase.",
                                "Encerrar neste aparelho",
                            ) { EntregadorGps.encerrarNesteAparelho(key) }
                        } else {
                            EntregadorGps.encerrar(key)
                        }
                    }
                    button("Desvincular entregador") {
                        confirm("Remover o vínculo de entregador de $nomeBase deste celular? Revogue também no painel.") {
                            EntregadorGps.desvincular(key)
                        }
                    }
                }
            }
        }
        // Runs on every tick, even when there was no rebuild. Each status joins the printer line
        // and the courier line with a newline and leaves out whichever does not apply.
        for ((key, view) in shopStatus) {
            val texto = listOfNotNull(
                lojas[key]?.let {
                    "Impressora: ${printerName(it.printer)}.\n" + if (canUseBluetooth()) {
                        it.status
                    } else {
                        "Permissão de Bluetooth indisponível."
                    }
                },
                "Entregador vinculado. ${EntregadorGps.status(key)}".takeIf { key in gps },
            ).joinToString("\n")
            // Assigning only changed text avoids relayout on every tick.
            if (view.text != texto) view.text = texto
        }
    }

    /**
     * Falls back to the stored address when there is no permission, when the lookup throws, or
     * when the device has no name.
     */
    private fun printerName(config: PrinterConfig): String =
        if (config.address.isBlank()) "não configurada"
        else if (!canUseBluetooth()) config.address
        else runCatching {
            getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(config.address)?.name
        }.getOrNull() ?: config.address

    private fun configurePrinter(loja: ShopKey, atual: PrinterConfig) {
        if (!canUseBluetooth()) {
            askPermissions()
            return
        }
        // Only bonded devices are offered, sorted by name, or by address when the name is null.
        val impressoras = getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
            .sortedBy { it.name ?: it.address }
            .flatMap { device ->
                val nome = device.name ?: device.address
                buildList {
                    // A device gives a classic entry unless it is LE-only, and a BLE entry unless
                    // it is classic-only. A dual device therefore gives both, with the classic one
                    // marked recommended, and an unknown type also gives both.
                    if (device.type != BluetoothDevice.DEVICE_TYPE_LE) {
                        add(Printer(device.address, nome, ble = false, dual = device.type == BluetoothDevice.DEVICE_TYPE_DUAL))
                    }
                    if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        add(Printer(device.address, nome, ble = true))
                    }
                }
            }
        if (impressoras.isEmpty()) {
            return message("Pareie a impressora nos ajustes do Android e abra esta configuração novamente.")
        }
        val campos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun <T> campo(label: String, itens: List<T>, inicial: Int): Spinner {
            val id = View.generateViewId()
            campos.addView(TextView(this).apply { text = label; labelFor = id })
            val spinner = Spinner(this).apply {
                this.id = id
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, itens)
                // An index of -1, meaning the current value is not in the list, falls back to the
                // first item.
                setSelection(inicial.coerceAtLeast(0))
            }
            return spinner.also(campos::addView)
        }

        val impressora = campo("Impressora Bluetooth", impressoras, impressoras.indexOfFirst {
            it.address == atual.address && it.ble == atual.ble
        })
        // Any width other than 80 preselects 58 mm, and saving writes back only 58 or 80.
        val largura = campo("Largura do papel", listOf("58 mm", "80 mm"), if (atual.width == 80) 1 else 0)
        val letras = listOf("normal", "intermediaria", "grande")
        // A letter value that is not in letras preselects "Normal", and saving then stores
        // "normal" unless the user changes it.
        val letra = campo("Tamanho da letra", listOf("Normal", "Intermediária", "Grande"), letras.indexOf(atual.letter))
        AlertDialog.Builder(this)
            .setTitle("Impressora de ${lojaNome(loja.shop)}")
            .setView(ScrollView(this).apply { addView(campos) })
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar") { _, _ ->
                val escolhida = impressoras[impressora.selectedItemPosition]
                sendTo(loja, "configurar") {
                    putExtra("address", escolhida.address); putExtra("ble", escolhida.ble)
                    putExtra("width", if (largura.selectedItemPosition == 1) 80 else 58)
                    putExtra("letter", letras[letra.selectedItemPosition])
                }
            }.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        if (requestCode == GPS_PERMISSION) {
            // Any non-empty answer starts the shift, whether or not location was granted, as the
            // confirmation dialog says. An empty result from a cancelled request only drops the
            // pending shop.
            if (results.isNotEmpty()) pendingGps?.let(EntregadorGps::iniciar)
            pendingGps = null
            return
        }
        // Every other request code rechecks Bluetooth, remembers the outcome for onResume, and
        // then either starts the service or reports that permission is missing.
        val podeUsarBluetooth = canUseBluetooth()
        bluetoothPermissionMissing = !podeUsarBluetooth
        if (podeUsarBluetooth) send(null) else PrintService.reportMissingBluetoothPermission(this)
    }

    override fun onResume() {
        super.onResume()
        if (!canUseBluetooth()) {
            bluetoothPermissionMissing = true
            // Without Bluetooth, stored print links are read directly so those shops still appear;
            // a failure while reading them leaves the list empty.
            offlinePrintShops = runCatching { printLinks(false) }.getOrDefault(emptyList())
                .map { PrintService.Shop(it.key, it.printer, "") }
            PrintService.reportMissingBluetoothPermission(this)
        } else if (bluetoothPermissionMissing) {
            bluetoothPermissionMissing = false
            send(null)
        }
        // Starts the refresh loop, and the first tick runs on the next pass of the main looper.
        handler.post(refreshStatus)
    }

    override fun onPause() {
        // Removing the callback before pausing keeps the loop from touching the views while the
        // screen is hidden.
        handler.removeCallbacks(refreshStatus)
        super.onPause()
    }

    private companion object {
        const val GPS_PERMISSION = 719
    }

    private fun message(text: String) {
        AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK", null).show()
    }

    /**
     * Cancel does nothing, and the action runs only from the positive button, whose text defaults
     * to "Confirmar".
     */
    private fun confirm(text: String, label: String = "Confirmar", action: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(text)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(label) { _, _ -> action() }
            .show()
    }
}
