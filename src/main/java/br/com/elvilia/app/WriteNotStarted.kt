package br.com.elvilia.app

import java.io.IOException

/** A escrita não transmitiu nenhum byte, portanto é segura para tentar o outro canal. */
class WriteNotStarted(cause: Exception? = null) : IOException(cause)
