/*
 * STAND-IN for the Android host's start of the app, under Robolectric: starts the shop server's
 * stand-in, registers the key store's, launches PainelActivity (the launcher), opens MainActivity
 * through the panel's menu item "Impressão, vínculos e turno de GPS", prints the texts on that
 * screen and writes a PNG of it to target/tela-ajustes.png. The app's own classes do the rest.
 * Run: mvn -B test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
 */
package br.com.elvilia.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import br.com.elvilia.app.MainActivity
import br.com.elvilia.app.PainelActivity
import br.com.elvilia.app.botao
import br.com.elvilia.app.textos
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    @Test
    fun iniciar() {
        ServidorLoja.iniciar()
        AndroidKeyStoreStub.registrar()
        val painel = Robolectric.buildActivity(PainelActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        painel.botao("Opções do aplicativo").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val item = (0 until menu.size()).map(menu::getItem).first { it.title == "Impressão, vínculos e turno de GPS" }
        menu.performIdentifierAction(item.itemId, 0)
        val aberta = checkNotNull(shadowOf(painel).nextStartedActivity)
        val tela = Robolectric.buildActivity(MainActivity::class.java, aberta).setup().get()
        val raiz = tela.window.decorView
        tela.textos().filter { it.isNotBlank() }.forEach(::println)
        val imagem = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        File("target/tela-ajustes.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela salva em target/tela-ajustes.png")
    }
}
