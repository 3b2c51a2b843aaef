/*
 * Gives other apps access to JPEG files in the cache folder "fotos-painel" through a content
 * provider. Both openFile and query resolve the URI through arquivo first, so a bad name or a
 * missing file fails the same way in each. Inserts, updates and deletes always throw
 * UnsupportedOperationException.
 */
package br.com.elvilia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class FotoPainelProvider : ContentProvider() {

    // Only a single path segment shaped like "<uuid>.jpg" is served from the cache folder.
    private fun arquivo(uri: Uri): File {
        // With zero or several path segments, singleOrNull gives null, the match fails and
        // FileNotFoundException is thrown; the pattern allows no slash or extra dot, so the name
        // always stays inside the folder.
        val nome = uri.pathSegments.singleOrNull()
            .takeIf { it?.matches(Regex("""[0-9a-f-]{36}\.jpg""")) == true }
            ?: throw FileNotFoundException()
        val destino = File(File(requireNotNull(context).cacheDir, "fotos-painel"), nome)
        // A valid name that has no file, or that names a directory, also throws
        // FileNotFoundException.
        if (!destino.isFile) throw FileNotFoundException()
        return destino
    }

    override fun getType(uri: Uri): String = "image/jpeg"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): MatrixCursor {
        val destino = arquivo(uri)
        // A null projection falls back to name and size; any other column that is asked for gets
        // null in the single row.
        val colunas = projection?.toList() ?: listOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
        )
        return MatrixCursor(colunas.toTypedArray()).apply {
            addRow(colunas.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> destino.name
                    OpenableColumns.SIZE -> destino.length()
                    else -> null
                }
            })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()

    override fun onCreate(): Boolean = true
}
