/*
 * Three-state enum with values CONFIRMADO, REVOGADO and PENDENTE.
 */
package br.com.elvilia.app

internal enum class EncerramentoGps { CONFIRMADO, REVOGADO, PENDENTE }
