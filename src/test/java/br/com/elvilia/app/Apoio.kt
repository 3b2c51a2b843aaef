/*
 * Shared Robolectric test helpers: view-tree searches that find the texts, the buttons and the
 * single text field of an activity, plus Apoio, which each test class calls from its @Before to
 * reset process-wide state. Apoio.preparar starts ServidorLoja and registers AndroidKeyStoreStub
 * before anything reads or writes the encrypted stores. After that, stub and codigo talk to the
 * routes under ORIGEM, while confirmar and esperar run main-looper tasks so that work posted by
 * clicks or background threads shows up in assertions.
 */
package br.com.elvilia.app

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.elvilia.stubs.AndroidKeyStoreStub
import br.com.elvilia.stubs.ServidorLoja
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val ORIGEM = "https://app.painel.example"

/**
 * Walks depth-first: the view itself comes first, then each child's subtree in index order, so a
 * ViewGroup always precedes its descendants.
 */
fun View.todas(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).todas() } else emptyList()

fun android.app.Activity.textos() = window.decorView.todas().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Matches the exact text and takes the first match; throws NoSuchElementException when no button
 * has that text.
 */
fun android.app.Activity.botao(texto: String) = window.decorView.todas().filterIsInstance<Button>().first { it.text == texto }

/**
 * Requires exactly one EditText in the window; single() throws when there are none or several.
 */
fun android.app.Activity.digitar(texto: String) = window.decorView.todas().filterIsInstance<EditText>().single().setText(texto)

/** Sobe o servidor da loja (stand-in), registra o AndroidKeyStore (stand-in) e limpa o estado de testes anteriores. */
object Apoio {
    val app get() = RuntimeEnvironment.getApplication()

    fun preparar() {
        ServidorLoja.iniciar()
        AndroidKeyStoreStub.registrar()
        // Every test starts with the "fora" route off; EntregadorTest turns it on before closing a
        // shift it expects to end only on this device.
        stub("fora", """{"ativo":false}""")
        // O EntregadorGps é um object: volta ao estado de um processo novo, lendo o cofre deste teste.
        val classe = EntregadorGps::class.java
        // The names must match EntregadorGps's declared fields: getDeclaredField throws
        // NoSuchFieldException if one is renamed, and set(null, ...) works only because they are
        // static.
        mapOf(
            "vinculos" to emptyMap<ShopKey, State>(), "turnoLoja" to null, "sincronizar" to false, "mensagem" to "",
            "falhaCofre" to true, "proximaTentativa" to 0L, "ultimoContato" to 0L, "ocupado" to false,
            "falhaEnvioEncerramento" to false, "novoTurno" to false, "coletaSolicitada" to false,
        ).forEach { (nome, valor) -> classe.getDeclaredField(nome).apply { isAccessible = true }.set(null, valor) }
        PrintService::class.java.getDeclaredField("shops").apply { isAccessible = true }.set(null, emptyList<PrintService.Shop>())
        (classe.getDeclaredField("turno").apply { isAccessible = true }.get(null) as TurnoGps).configurar(false, false)
    }

    fun permitirBluetooth() = shadowOf(app)
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** Chama uma rota de administração do stand-in. */
    fun stub(rota: String, corpo: String = ""): JsonObject {
        val conexao = URL("$ORIGEM/stub/$rota").openConnection() as HttpsURLConnection
        // A request with a body becomes a POST; an empty body leaves it a GET. The response must
        // be a JSON object, or asJsonObject throws.
        if (corpo.isNotEmpty()) {
            conexao.doOutput = true
            conexao.outputStream.use { it.write(corpo.toByteArray()) }
        }
        return JsonParser.parseString(conexao.inputStream.readBytes().decodeToString()).asJsonObject
    }

    // Returns the whole JSON response as text, which is the form the pairing screen and
    // PairCode.parse accept as a code.
    fun codigo(loja: String, papel: String) = stub("codigo", """{"loja":"$loja","papel":"$papel"}""").toString()

    /** Toca no botão positivo do último diálogo. */
    fun confirmar() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Espera a condição, rodando as tarefas da thread principal enquanto isso. */
    fun esperar(condicao: () -> Boolean) {
        // Gives up after 10 seconds with IllegalStateException; esperar { true } only drains the
        // main looper once.
        val limite = System.currentTimeMillis() + 10_000
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "Condição não atingida" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
