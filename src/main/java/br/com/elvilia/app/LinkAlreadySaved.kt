/*
 * State error with no fields; only its type sets it apart.
 */
package br.com.elvilia.app

class LinkAlreadySaved : IllegalStateException()
