/*
 * State error with no message or fields; its type alone carries meaning.
 */
package br.com.elvilia.app

class LinkStorageFailure : IllegalStateException()
