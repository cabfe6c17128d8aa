package com.valdavio.stream.format

import com.valdavio.lookml_common.LookmlFieldType

/**
 * A null binLevel means no bin level was supplied.
 */
data class LookmlFormatMetadata(val type: LookmlFieldType, val binLevel: Int? = null) {
  // The flag is ignored; the bin level is left unset.
  constructor(type: LookmlFieldType, binLevel: Boolean) : this(type, null)
}
