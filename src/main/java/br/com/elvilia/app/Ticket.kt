/*
 * Renders a print job as ESC/POS bytes for a thermal printer: the text goes out in code page 860
 * (Portuguese), at the character size the shop chose, followed by one QR code per NFC-e link, a
 * feed and a cut. columns gives the characters per line the server is asked to format for.
 */
package br.com.elvilia.app

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

object Ticket {
    private const val ESC = 0x1b
    private const val GS = 0x1d
    private val cp860 = Charset.forName("IBM860")

    /** 32 colunas em 58 mm e 48 em 80 mm; a letra grande (largura dupla) cabe a metade. */
    fun columns(width: Int, size: Int): Int {
        val normal = if (width == 80) 48 else 32
        return if (size == 2) normal / 2 else normal
    }

    fun bytes(content: String, width: Int, qr: List<String>? = null, size: Int = 1): ByteArray {
        val out = ByteArrayOutputStream()
        fun put(vararg values: Int) = values.forEach(out::write)
        // Inicializa e escolhe a tabela 860, que tem ç, ã, é e as demais letras do português.
        put(ESC, '@'.code, ESC, 't'.code, 3)
        // GS ! : 0x10 dobra a largura e 0x01 dobra a altura.
        put(GS, '!'.code, when (size) { 2 -> 0x11; 3 -> 0x01; else -> 0x00 })
        content.lines().forEach { line -> out.write((line + "\n").toByteArray(cp860)) }
        put(GS, '!'.code, 0x00)
        qr.orEmpty().forEach { link ->
            val data = link.toByteArray(Charsets.UTF_8)
            val length = data.size + 3
            put(ESC, 'a'.code, 1)
            // Modelo 2, módulo conforme a largura do papel e correção de erro nível M.
            put(GS, '('.code, 'k'.code, 4, 0, 49, 65, 50, 0)
            put(GS, '('.code, 'k'.code, 3, 0, 49, 67, if (width == 80) 6 else 5)
            put(GS, '('.code, 'k'.code, 3, 0, 49, 69, 49)
            put(GS, '('.code, 'k'.code, length and 0xff, length shr 8, 49, 80, 48)
            out.write(data)
            put(GS, '('.code, 'k'.code, 3, 0, 49, 81, 48)
            put('\n'.code, ESC, 'a'.code, 0)
        }
        // Avança o papel e corta.
        put(ESC, 'd'.code, 4, GS, 'V'.code, 66, 0)
        return out.toByteArray()
    }
}
