/*
 * Models one field of a view, storing its type, datatype, time-zone conversion flag, precision,
 * ordering index, links and suggestability as immutable values. An optional description is wrapped
 * in an inner class that first resolves the locale-specific text and then, only if needed, runs it
 * through Liquid using this field's view name and source position. Link and its nested types
 * describe plain links and actions, including forms with typed, optional parameters. Builder
 * carries defaults and a builder-scoped error collector.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LiquidRenderableString
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils

class LookmlField(
  private val viewName: String,
  private val name: String,
  val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
  private val description: LiquidLocalizableString?,
  private val type: LookmlFieldType,
  private val datatype: LookmlObjectTypes.DataType?,
  private val convertTz: Boolean,
  private val precision: Long,
  private val lookmlOrderIdx: Double?,
  private val links: List<Link>,
  private val suggestable: Boolean
) : FieldFromView, DrillableField {

  override fun getViewName(): String = viewName

  inner class LiquidLocalizableString(localizableString: LocalizableString) : LiquidRenderableString,
    LocalizableString by localizableString {

    /**
     * Evaluated lazily, so the check runs at most once per description, on the first render.
     */
    private val liquidRenderingRequired by lazy {
      liquidRenderingRequiredCheck(this)
    }

    override fun renderLiquidString(
      liquidRenderer: LiquidHandler, locale: String?, errorCollector: LookmlErrorCollector
    ): String? {
      // Locale resolution happens before any Liquid processing, so Liquid sees the localized text.
      val renderedString = renderString(locale, errorCollector, fileAndLineNum)
      // A null rendered string, or one not needing Liquid, is returned as is without creating a
      // context or template.
      return if (liquidRenderingRequired && renderedString != null) {
        val ctxt = liquidRenderer.createLiquidContext(viewName, LiquidHandler.LiquidRenderType.HTML, fileAndLineNum)
        // The enclosing field is passed so the template is bound to this field, not just the view.
        val template = liquidRenderer.createLiquidTemplate(renderedString, viewName, this@LookmlField, fileAndLineNum)
        template.render(ctxt)
      } else {
        renderedString
      }
    }
  }

  /**
   * One type serves both links and actions; isAction, formUrl and form carry the action-only
   * parts.
   */
  data class Link(
    val url: String? = null,
    val label: LocalizableString? = null,
    val iconUrl: String? = null,
    val formUrl: String? = null,
    val isAction: Boolean = false,
    val params: Map<String, String> = emptyMap(),
    val userAttributes: Map<String, String> = emptyMap(),
    val form: List<FormParam> = emptyList()
  ) {
    data class FormParam(
      val name: String?,
      val type: FormParamType = FormParamType.STRING,
      val description: LocalizableString? = null,
      val label: LocalizableString? = name?.let { UnLocalizedString(LookmlUtils.lookerTitleize(it), false) },
      val required: Boolean = false,
      val default: String? = null,
      val options: List<Option> = emptyList(),
    )

    data class Option(
      val name: String,
      val label: LocalizableString?,
    )

    enum class FormParamType {
      STRING, SELECT, TEXTAREA
    }
  }

  enum class TotalingDirection {
    ROW, COLUMN
  }

  class Builder(private val viewName: String, private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber, private val htDialect: HTDialect, private val tierComputer: Model.TierComputer?, private val lookmlOrderIdx: Double) {

    private val errorCollector = LookmlErrorCollectorImpl(fileAndLineNumber)

    /**
     * Starts half a step past this field's index, e.g. 3.0 becomes 3.5, placing derived fields
     * between this field and index 4.0.
     */
    private var derivedFieldLookmlIndex: Double = lookmlOrderIdx + 0.5

    private var type = LookmlFieldType.STRING

    private var datatype: LookmlObjectTypes.DataType? = LookmlObjectTypes.DataType.TIMESTAMP

    private var convertTz: Boolean = true

    private var suggestable: Boolean = true

    private var precision: Long = 6L

    private var links: List<Link> = emptyList()

    /**
     * Actions are held apart from links in the builder.
     */
    private var actions: List<Link> = emptyList()

  }
}
