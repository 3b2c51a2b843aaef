package br.com.elvilia.app

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntregadorTest {
    @Before
    fun preparar() = Apoio.preparar()

    @Test
    fun vinculaEntregadorPelaTelaDeAjustes() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        tela.get().digitar(Apoio.codigo("bar-do-ze", "entregador"))
        tela.get().botao("Vincular").performClick()
        Apoio.esperar { EntregadorGps.lojas.isNotEmpty() }
        tela.pause().resume()
        Apoio.esperar { true }
        assertTrue(tela.get().textos().toString(), "Entregador vinculado. Fora do turno." in tela.get().textos())
    }
}
