/*
 * Reads the owner renderer's explore-model localizer on each call, which may be null.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.Localizer

internal class KeyForLocaleProvider(private val owner: LookmlLiquidRenderer) : () -> Localizer? {
    override fun invoke(): Localizer? =
        owner.explore.model.localizer
}
