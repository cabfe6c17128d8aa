package com.valdavio.induce

import com.valdavio.lookml_common.LookmlObjectTypes
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.dialect.BigQuerySqlDialect

/**
 * Helps generate lookml objects that fit the expectations of each [SqlDialect].
 * Intended to handle dialect specific quirks or functionalities that could affect the
 * untranslated [RelNode] output.
 * */
internal object DialectToLookmlMarshaller {
  private val BQ_RESOLVING_STRAT = object : ResolvingStrategy {
    // BigQuery pseudo-columns of ingestion-time partitioned tables
    val _PARTDATE = "_PARTITIONDATE"
    val _PARTTIME = "_PARTITIONTIME"

    // Pseudo-columns get a fixed dimension type; any other field returns null, leaving its type to
    // be worked out elsewhere.
    override fun dimensionRequiredDataType(field: String): LookmlObjectTypes.DataType? {
      return when (field) {
        _PARTDATE -> LookmlObjectTypes.DataType.DATE
        _PARTTIME -> LookmlObjectTypes.DataType.TIMESTAMP
        else -> null
      }
    }

    // Partition pseudo-columns map to the "_raw" variant of the Looker dimension (lookerDim
    // "ingest" gives "ingest_raw") unless referenced explicitly.
    override fun normalizeJoinDimensionName(originalRelFieldName: String, lookerDim: String, forExplicitUse: Boolean): String {
      return when (originalRelFieldName) {
        _PARTDATE, _PARTTIME -> if (forExplicitUse) originalRelFieldName else "${lookerDim}_raw"
        else -> originalRelFieldName
      }
    }
  }

  fun getMarshaller(sqlDialect: SqlDialect): ResolvingStrategy {
    return when (sqlDialect) {
      is BigQuerySqlDialect -> BQ_RESOLVING_STRAT
      else -> object : ResolvingStrategy {

      }
    }
  }
}
