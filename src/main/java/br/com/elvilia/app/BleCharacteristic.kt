package br.com.elvilia.app

import java.util.UUID

/**
 * Holds a BLE service UUID, one of its characteristic UUIDs, and that characteristic's properties.
 */
data class BleCharacteristic(
    val service: UUID,
    val characteristic: UUID,
    val properties: Int,
)
