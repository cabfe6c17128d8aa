/*
 * Function object returning an active field's label as display text.
 */
package com.valdavio.aragonite.prepare

internal object ActiveFieldLabelMapper : ((ActiveField) -> CharSequence) {
    override fun invoke(t: ActiveField): CharSequence = t.label
}
