package com.valdavio.algebra

import org.apache.calcite.rel.metadata.RelMetadataQuery

/**
 * The metadata query the suppliers hand out: Calcite's own, built per call on the thread's
 * metadata provider.
 */
internal class CustomMetadataQuery : RelMetadataQuery()
