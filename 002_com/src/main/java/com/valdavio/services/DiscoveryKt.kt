/*
 * Exposes one shared Discovery instance backed by a SystemEnvironment.
 */
@file:JvmName("DiscoveryKt")

package com.valdavio.services

import com.valdavio.configuration.SystemEnvironment

val discovery: Discovery = Discovery(SystemEnvironment())
