/*
 * Robolectric tests of the delivery-driver flow. Each test first pairs the shop through the
 * settings screen with an "entregador" code. It then drives shifts, position reports, shift
 * closing and unpairing, checking what the server routes recorded and what the "entregador.gcm"
 * store holds. Setup waits for EntregadorGps.lojas to fill before refreshing the screen, because
 * the pairing result arrives off the main thread. A shift needs fine location and an enabled
 * LocationManager, and starting one goes through a confirmation dialog.
 */
package br.com.elvilia.app

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.location.Location
import android.location.LocationManager
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class EntregadorTest {
    private val app get() = Apoio.app
    private val loja = "bar-do-ze"
    private val chave = ShopKey(ORIGEM, loja)
    private lateinit var tela: ActivityController<MainActivity>

    @Before
    fun preparar() {
        Apoio.preparar()
        tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        tela.get().digitar(Apoio.codigo(loja, "entregador"))
        tela.get().botao("Vincular").performClick()
        Apoio.esperar { EntregadorGps.lojas.isNotEmpty() }
        atualizar()
    }

    /**
     * Pausing and resuming makes the screen rebuild its texts from current state; the wait then
     * runs the updates it posted.
     */
    private fun atualizar() {
        tela.pause().resume()
        Apoio.esperar { true }
    }

    /**
     * Reads the same file and key alias the driver code uses; the identity lambda leaves legacy
     * entries as they are.
     */
    private fun guardados() = StateStore(app, "entregador.gcm", "elvilia-entregador").load { it }

    /**
     * Keeps only this test's shop, in the order the server received the records.
     */
    private fun recebidos(tipo: String) = Apoio.stub("recebidos").getAsJsonArray(tipo).map { it.asJsonObject }.filter { it.get("loja").asString == loja }

    private fun iniciarTurno() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        tela.get().botao("Iniciar turno").performClick()
        Apoio.confirmar()
        // Waits on the server side: the shift counts as started only once the last shift report
        // has em_turno true.
        Apoio.esperar { recebidos("turnos").lastOrNull()?.get("em_turno")?.asBoolean == true }
    }

    @Test
    fun vinculaEntregadorPelaTelaDeAjustes() {
        assertTrue(tela.get().textos().toString(), "Entregador vinculado. Fora do turno." in tela.get().textos())
    }

    @Test
    fun turnoEnviaPosicoesEEncerraComAConfirmacaoDaLoja() {
        iniciarTurno()
        val pedido = shadowOf(app).nextStartedService
        assertEquals(GpsService::class.java.name, pedido.component?.className)
        // Creates the GpsService by hand from the intent the app sent, the way the system would.
        Robolectric.buildService(GpsService::class.java, pedido).create().startCommand(0, 1)
        Apoio.esperar { true }
        val posicao = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55; longitude = -46.63; accuracy = 8f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(posicao)
        // A single position with 8 m accuracy is enough for exactly one report, and its latitude
        // is sent unchanged.
        Apoio.esperar { recebidos("posicoes").isNotEmpty() }
        assertEquals(-23.55, recebidos("posicoes").single().get("lat").asDouble, 0.0)

        tela.get().botao("Encerrar turno").performClick()
        Apoio.esperar { EntregadorGps.status(chave) == "Fora do turno." }
        assertFalse(recebidos("turnos").last().get("em_turno").asBoolean)
        atualizar()
        assertTrue("Entregador vinculado. Fora do turno." in tela.get().textos())
    }

    @Test
    fun liberaNesteAparelhoEReenviaOEncerramentoEmSegundoPlano() {
        iniciarTurno()
        // With "fora" on, the closing request does not go through, so the screen must offer
        // closing on this device only.
        Apoio.stub("fora", """{"ativo":true}""")
        tela.get().botao("Encerrar turno").performClick()
        Apoio.esperar { EntregadorGps.podeEncerrarNesteAparelho(chave) }
        tela.get().botao("Encerrar turno").performClick()
        Apoio.confirmar()
        assertTrue(guardados().single().gpsLiberado)
        // Closing locally sets gpsLiberado and schedules job 894 to send the closing later.
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(894))

        Apoio.stub("fora", """{"ativo":false}""")
        val servico = Robolectric.buildService(EncerramentoGpsService::class.java).create().get()
        // An empty Parcel yields JobParameters the service accepts; onStartJob returning true
        // means the work finishes asynchronously.
        val parametros = Parcel.obtain().let { JobParameters.CREATOR.createFromParcel(it) }
        assertTrue(servico.onStartJob(parametros))
        val sombra = Shadow.extract<ShadowJobService>(servico)
        Apoio.esperar { sombra.isJobFinished }
        // Once the server accepts the closing, the job ends without asking to be rescheduled and
        // the flag is cleared.
        assertFalse(sombra.isRescheduleNeeded)
        assertFalse(guardados().single().gpsLiberado)
        assertFalse(recebidos("turnos").last().get("em_turno").asBoolean)
    }

    @Test
    fun desvinculaEntregador() {
        tela.get().botao("Desvincular entregador").performClick()
        Apoio.confirmar()
        atualizar()
        assertFalse("Bar Do Ze" in tela.get().textos())
        // Unpairing deletes the stored entry rather than just hiding it.
        assertEquals(emptyList<State>(), guardados())
    }
}
