/*
 * Turns a JDBC type code into a column type, and each column type into the LookML field type used
 * for it.
 */
package com.valdavio.stream.resultset

import com.valdavio.lookml_common.LookmlFieldType
import java.sql.Types

/**
 * The value type of a column, read from its [java.sql.Types] code.
 */
enum class ColumnType(private val lookmlFieldType: LookmlFieldType) {
    INT(LookmlFieldType.NUMBER),
    LONG(LookmlFieldType.NUMBER),
    DECIMAL(LookmlFieldType.NUMBER),
    REAL(LookmlFieldType.NUMBER),
    FLOAT(LookmlFieldType.NUMBER),
    DOUBLE(LookmlFieldType.NUMBER),
    BOOLEAN(LookmlFieldType.YESNO),
    DATE(LookmlFieldType.DATE_DATE),
    TIMESTAMP(LookmlFieldType.DATE_TIME),
    STRING(LookmlFieldType.STRING),
    UNKNOWN(LookmlFieldType.STRING);

    /**
     * Every numeric kind gives NUMBER, so the width is not kept here.
     */
    fun toLookmlFieldType(): LookmlFieldType = lookmlFieldType

    companion object {
        @JvmStatic
        fun fromSqlType(sqlType: Int): ColumnType = when (sqlType) {
            // All integer widths up to INTEGER share INT. BIT is read as BOOLEAN, NUMERIC as
            // DECIMAL, and timestamps with a zone as TIMESTAMP. Any code not listed, such as
            // Types.TIME, gives UNKNOWN, which maps to STRING.
            Types.TINYINT, Types.SMALLINT, Types.INTEGER -> INT
            Types.BIGINT -> LONG
            Types.DECIMAL, Types.NUMERIC -> DECIMAL
            Types.REAL -> REAL
            Types.FLOAT -> FLOAT
            Types.DOUBLE -> DOUBLE
            Types.BIT, Types.BOOLEAN -> BOOLEAN
            Types.DATE -> DATE
            Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> TIMESTAMP
            Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
            Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> STRING
            else -> UNKNOWN
        }
    }
}
