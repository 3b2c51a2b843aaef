package br.com.elvilia.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Textos visíveis de uma árvore de views. */
fun View.textos(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textos() }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun telaDeAjustesMostraControlesEVersao() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val textos = tela.window.decorView.textos()
        assertTrue(textos.toString(), "Vincular" in textos)
        assertTrue("Iniciar com o celular" in textos)
        assertTrue("Versão 1.3.5" in textos)
    }

    @Test
    fun ticketSegueColunasCodigoDePaginaEQr() {
        assertEquals(listOf(32, 48, 16, 24, 32), listOf(Ticket.columns(58, 1), Ticket.columns(80, 1), Ticket.columns(58, 2), Ticket.columns(80, 2), Ticket.columns(58, 3)))
        val bytes = Ticket.bytes("Ação", 58, listOf("https://nfce.example/a", "https://nfce.example/b"), 2)
        // Página 860: ç = 0x87, ã = 0x84; GS ! 0x11 para a letra grande.
        assertTrue(bytes.toList().windowed(4).any { it == listOf<Byte>(0x41, 0x87.toByte(), 0x84.toByte(), 0x6f) })
        assertTrue(bytes.toList().windowed(3).any { it == listOf<Byte>(0x1d, 0x21, 0x11) })
        val qr = listOf<Byte>(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30)
        assertEquals(2, bytes.toList().windowed(qr.size).count { it == qr })
    }
}
