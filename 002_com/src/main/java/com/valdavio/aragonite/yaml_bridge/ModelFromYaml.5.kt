/*
 * Turns raw YAML-derived maps into typed link and localizable-string values for the model.
 * makeLink checks an action's URL, gathers user attribute mappings and reports each problem to the
 * error collector, then builds a LookmlField.Link unless a fatal problem was recorded. Labels and
 * descriptions go through localizedStringParam, which applies the instance's strictLocalization
 * setting. The lazily initialised fields supply an empty value format map, an object map over two
 * empty hash maps, and no URL matcher.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LocalizedString
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlField.Link.FormParam
import com.valdavio.aragonite.model.LookmlField.Link.FormParamType
import com.valdavio.aragonite.model.LookmlField.Link.Option
import com.valdavio.aragonite.model.NamedValueFormat
import com.valdavio.aragonite.model.UnLocalizedString
import com.valdavio.lookml_common.LookmlUtils
import java.util.Locale

/**
 * An interpretation of LookML files, represented in typed Kotlin objects.
 */
class ModelFromYaml private constructor(
  private val name: String,
  private val userAttributeValidator: Model.UserAttributeValidator? = null,
  private val strictLocalization: Boolean? = null
): Model {

  override val valueFormatMap: Map<String, NamedValueFormat> by lazy { emptyMap<String, NamedValueFormat>() }

  val objectMap: ObjectMap by lazy { ObjectMap(HashMap(), HashMap()) }

  private val urlWhitelistMatcher: Regex? by lazy { null as Regex? }


  fun makeLink(
      rawLink: Map<Any, Any?>,
      errorCollector: LookmlErrorCollector,
      isAction: Boolean = false
  ): LookmlField.Link? {
    // Set by any problem that must drop the whole link; the checks keep running so every issue is
    // reported before null is returned.
    var fatallyBroken = false
    val url = rawLink["url"] as? String
    val matcher = urlWhitelistMatcher

    if (isAction) {
      if (url == null) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.ACTIONS_MUST_PROVIDE_URL,
            rawLink.fileAndLineNumFromParams()
        )
        fatallyBroken = true
      } else if (!url.startsWith("https://")) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.ACTIONS_MUST_USE_HTTPS,
            rawLink.fileAndLineNumFromParams()
        )
        fatallyBroken = true
      } else if (matcher != null && !matcher.containsMatchIn(url)) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.URL_NOT_ALLOWED_FOR_DATA_ACTIONS,
            rawLink.fileAndLineNumFromParams(),
            listOf(url)
        )
        fatallyBroken = true
      }
    }
    // A missing or non-list value is treated as having no user attributes.
    val rawUserAttributes = rawLink["user_attributes"] as? List<*> ?: emptyList<Any?>()
    // Maps each exposed name to its user attribute, and keeps declaration order.
    val buildingUserAttributes: MutableMap<String, String> = LinkedHashMap()
    for (rawAttrDef in rawUserAttributes) {
      // Entries that are not maps are skipped without an issue
      if (rawAttrDef !is Map<*, *>) continue
      val uAttr = rawAttrDef["user_attribute"] as? String
      if (uAttr == null) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.USER_ATTRIBUTE_PARAM_REQUIRES_USER_ATTRIBUTE,
            (rawAttrDef as Map<Any, Any?>).fileAndLineNumFromParams()
        )
        // A missing user_attribute makes the link fatal, but the loop continues so later entries
        // are still reported.
        fatallyBroken = true
        continue
      }
      // Without a name, the attribute is exposed under its own name: {user_attribute: "region"}
      // gives the key "region".
      val asName = (rawAttrDef["name"] as? String) ?: uAttr
      if (userAttributeValidator != null) {
        val wasValid = userAttributeValidator
            .validateUserAttributeUsage(uAttr, url, errorCollector, (rawAttrDef as Map<Any, Any?>).fileAndLineNumFromParams())
        if (!wasValid) {
          // A failed validation skips the entry without making the link fatal; the validator is
          // given the collector and location to report the issue.
          continue
        }
      }
      // The first entry with a given name is kept; a later duplicate is reported but is not fatal.
      if (buildingUserAttributes.containsKey(asName)) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.DUPLICATE_USER_ATTRIBUTE_NAME,
            (rawAttrDef as Map<Any, Any?>).fileAndLineNumFromParams(),
            listOf(asName)
        )
      } else {
        buildingUserAttributes[asName] = uAttr
      }
    }
    return if (fatallyBroken) {
      null
    } else LookmlField.Link(
        url = url,
        label = localizedStringParam(rawLink["label"]),
        iconUrl = rawLink["icon_url"] as? String,
        formUrl = rawLink["form_url"] as? String,
        isAction = isAction,
        params = (rawLink["params"] as? List<*>)?.mapNotNull {
          // Entries that are not maps are dropped, and toMap keeps the last value when names
          // repeat.
          if (it is Map<*, *>) {
            val name = it["name"] as? String ?: TODO("bad name error")
            val value = it["value"] as? String ?: TODO("bad value error")
            name to value
          } else
            null
        }?.toMap() ?: emptyMap(),
        userAttributes = buildingUserAttributes,
        form = (rawLink["form"] as? List<*>)?.mapNotNull {
          if (it is Map<*, *>) {
            // The type defaults to "string" and is uppercased with Locale.ROOT before the enum
            // lookup, so "string" is looked up as STRING whatever the default locale is.
            val rawType = it["type"] as? String ?: "string"
            val type = try {
              FormParamType.valueOf(rawType.uppercase(Locale.ROOT))
            } catch (e: IllegalArgumentException) {
              TODO("bad form type")
            }
            val name = it["name"] as? String
            // Without a label, the titleized name is used as an unlocalized, non-strict label;
            // with neither, the label is null.
            val label = localizedStringParam(it["label"])
                ?: name?.let { UnLocalizedString(LookmlUtils.lookerTitleize(it), false) }
            val description = localizedStringParam(it["description"])
            val required = it["required"] as? Boolean ?: false
            val default = it["default"] as? String
            // Options whose name is not a String are dropped.
            val options: List<Option> = (it["options"] as? List<*>)?.mapNotNull { optionHash ->
              if (optionHash is Map<*, *>) {
                val optionName = optionHash["name"]
                if (optionName is String)
                  Option(optionName, localizedStringParam(optionHash["label"]))
                else
                  null
              } else
                null
            } ?: emptyList()
            FormParam(name, type, description, label, required, default, options)
          } else
            null
        } ?: emptyList()
    )
  }

  // Turns a raw param value into a `LocalizableString`. Strings and other non-map values
  // become unlocalized strings. For a map, the `locale_key` is read from its nested `label`
  // map, or from the map itself when there is no `label`; without a `locale_key` no
  // `LocalizableString` is created.
  fun localizedStringParam(value: Any?): LocalizableString? = when (value) {
    null -> null
    is String -> UnLocalizedString(value,  strictLocalization ?: false)
    is Map<*, *> -> (((value["label"] ?: value) as? Map<*, *>)?.get("locale_key") as? String)?.let {
      LocalizedString(
          key = it,
          strict = strictLocalization ?: false,
          localizer = { localizer }
      )
    }
    else -> UnLocalizedString(value.toString(), strictLocalization ?: false)
  }

  private fun unknownParamInField(
      param: Any?, builder: LookmlField.Builder,
      fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
  ) {
    // Records the unknown param and its location on the builder as an UnknownParamInField.
    builder.withErrorCollector(UnknownParamInField(fileAndLineNumber, param))
  }
}
