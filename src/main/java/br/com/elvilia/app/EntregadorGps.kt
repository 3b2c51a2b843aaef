/*
 * Holds the shift notice text, a job id and a location-permission check.
 */
package br.com.elvilia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

private const val AVISO_TURNO = "Turno ativo: sua localização é enviada à loja"

private const val JOB_ENCERRAR_GPS = 894

/**
 * True when either fine or coarse location is granted; coarse alone is enough.
 */
internal fun Context.permiteGps(): Boolean =
    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
