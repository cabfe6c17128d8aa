/*
 * Replaces field SQL longer than LookmlExplore.TOO_BIG_FIELD_FIELD_SQL_LENGTH with a prefixed
 * random token, storing the original under that token in the shared map.
 */
package com.valdavio.aragonite.model

import java.util.UUID

class EnsureSqlNotTooBig(private val tooBigOfSqls: MutableMap<String, String>): (String) -> String {
    override fun invoke(fieldSql: String): String {
        return if (fieldSql.length > LookmlExplore.TOO_BIG_FIELD_FIELD_SQL_LENGTH) {
            val uuidString = UUID.randomUUID().toString().replace("-", "")
            tooBigOfSqls[uuidString] = fieldSql
            "${LookmlExplore.TOO_BIG_SQL_PREFIX}$uuidString"
        } else fieldSql
    }
}
