package br.com.elvilia.app

import android.Manifest
import android.os.Looper
import br.com.elvilia.stubs.AndroidKeyStoreStub
import br.com.elvilia.stubs.ServidorLoja
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sobe o servidor da loja (stand-in) e registra o AndroidKeyStore (stand-in). */
object Apoio {
    fun preparar() {
        ServidorLoja.iniciar()
        AndroidKeyStoreStub.registrar()
    }

    fun permitirBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** Chama uma rota de administração do stand-in. */
    fun stub(rota: String, corpo: String = ""): JsonObject {
        val conexao = URL("https://app.painel.example/stub/$rota").openConnection() as HttpsURLConnection
        if (corpo.isNotEmpty()) {
            conexao.doOutput = true
            conexao.outputStream.use { it.write(corpo.toByteArray()) }
        }
        return JsonParser.parseString(conexao.inputStream.readBytes().decodeToString()).asJsonObject
    }

    /** Espera a condição, rodando as tarefas da thread principal enquanto isso. */
    fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10_000
        while (!condicao()) {
            check(System.currentTimeMillis() < limite) { "Condição não atingida" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
