/*
 * Declares the shape of a field: naming and labels, type and datatype, filter, distinct-key,
 * access-grant and formatting settings, and measure, filter and parameter flags. Four methods
 * produce SQL strings against a LookmlExplore, each given a LookmlErrorCollector and a nullable
 * LexpHandler.
 */
package com.valdavio.aragonite.interfaces

import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

interface Field {
  val name: String
  val localName: String
  val viewName: String?
  val label: LocalizableString
  val labelShort: LocalizableString
  val labelFromParameter: String?
  val html: String?
  val type: LookmlFieldType
  val datatype: LookmlObjectTypes.DataType?
  val convertTz: Boolean
  val filters: Map<String, String>?
  val filterExpression: String?
  val precision: Long
  val orderByField: String?
  val listField: String?
  val primaryKey: Boolean
  val dynamic: Boolean
  val sqlDistinctKey: String?
  val qualifiedDimGroupName: String?
  val allowedValues: List<AllowedValue>?
  val aliases: List<String>?
  val canFilter: Boolean
  val requiredAccessGrants: List<String>?
  val requiredFields: List<String>?
  fun requiredByDynamicField(): List<String>?
  val isMeasure: Boolean
  val isFilter: Boolean
  val isParameter: Boolean

  val tags: List<String>?
  val binLevelField: String?
  val caseSensitive: Boolean?
  val valueFormat: String?
  val formatUsingCommas: Boolean

  /**
   * Pairs an untyped value with its localizable label.
   */
  data class AllowedValue(val value: Any, val label: LocalizableString)

  /**
   * Only originalSql takes forSqlWhere, which defaults to false.
   */
  fun originalSql(
    explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?,
    forSqlWhere: Boolean = false
  ): String

  fun generateExpression(
    explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
  ): String

  fun filteredSql(
    explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
  ): String

  /**
   * sql, filteredSql and generateExpression share one parameter list, and all three return a
   * non-null String.
   */
  fun sql(
    explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
  ): String
}
