/*
 * Pairs endpoint and shop; data-class equality lets it serve as map key.
 */
package br.com.elvilia.app

data class ShopKey(val endpoint: String, val shop: String)
