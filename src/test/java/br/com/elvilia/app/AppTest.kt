/*
 * Robolectric tests of the app's entry points. The panel activity loads its home page and opens
 * the settings screen from its menu. BootReceiver starts PrintService only when the "boot" setting
 * is on. Ticket produces the expected column counts and ESC/POS bytes.
 */
package br.com.elvilia.app

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun preparar() = Apoio.preparar()

    @Test
    fun painelCarregaInicioEMenuAbreAjustes() {
        val painel = Robolectric.buildActivity(PainelActivity::class.java).setup().get()
        val web = painel.window.decorView.todas().filterIsInstance<WebView>().single()
        assertEquals(BuildConfig.PAINEL_HOME, shadowOf(web).lastLoadedUrl)
        painel.window.decorView.todas().filterIsInstance<Button>().single().performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Finds the menu item by its title and fires its id, so renaming the entry breaks this
        // test.
        menu.performIdentifierAction((0 until menu.size()).map(menu::getItem).first { it.title == "Impressão, vínculos e turno de GPS" }.itemId, 0)
        // Builds the settings screen from the intent the panel started, so any extras the panel
        // set reach MainActivity.
        val tela = Robolectric.buildActivity(MainActivity::class.java, shadowOf(painel).nextStartedActivity).setup().get()
        val textos = tela.textos()
        assertTrue(textos.toString(), listOf("Vincular", "Iniciar com o celular", "Versão 1.3.5").all { it in textos })
    }

    @Test
    fun iniciaImpressaoComOCelularSoSeEscolhido() {
        Apoio.permitirBluetooth()
        // Bluetooth is already granted, so this first broadcast tests only the "boot" check: that
        // setting defaults to false and no service starts.
        Apoio.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(Apoio.app).nextStartedService)
        // commit() writes synchronously, so the next broadcast already sees true.
        Apoio.app.settings().edit().putBoolean("boot", true).commit()
        Apoio.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PrintService::class.java.name, shadowOf(Apoio.app).nextStartedService.component?.className)
    }

    @Test
    fun ticketSegueColunasCodigoDePaginaEQr() {
        // 58 mm gives 32 columns and 80 mm gives 48. Size 2 halves them to 16 and 24. Size 3 only
        // doubles the height, so 58 mm stays at 32.
        assertEquals(listOf(32, 48, 16, 24, 32), listOf(Ticket.columns(58, 1), Ticket.columns(80, 1), Ticket.columns(58, 2), Ticket.columns(80, 2), Ticket.columns(58, 3)))
        val bytes = Ticket.bytes("Ação", 58, listOf("https://nfce.example/a", "https://nfce.example/b"), 2).toList()
        // Página 860: ç = 0x87, ã = 0x84; GS ! 0x11 para a letra grande.
        assertTrue(bytes.windowed(4).any { it == listOf<Byte>(0x41, 0x87.toByte(), 0x84.toByte(), 0x6f) })
        assertTrue(bytes.windowed(3).any { it == listOf<Byte>(0x1d, 0x21, 0x11) })
        // Ticket's print-QR command: GS ( k followed by 3, 0, 49, 81, 48. It is emitted once per
        // link, so two links give a count of 2.
        val qr = listOf<Byte>(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30)
        assertEquals(2, bytes.windowed(qr.size).count { it == qr })
    }
}
