@file:JvmName("MaestroFactoryKt")

package com.valdavio.maestro

/*
 * Maestro's protected name in the keyStore
 */
const val MAESTRO_NAME = "maestro"
