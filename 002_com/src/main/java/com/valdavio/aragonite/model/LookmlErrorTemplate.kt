package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LookmlErrorCollector

/**
 * Matches the literal three-character placeholder "(?)" in template text.
 */
val templateArg: Regex = Regex("""\(\?\)""")

/**
 * The first two parameters to the template below are required: the message template and the short doc url.
 *
 * If the parameter userland is true then the error is the user's fault.
 *
 * The parameters userland, fatal, syntax, warning and runtimeOnly are false by default.
 *
 * The parameter explicitlyAllowedWithoutFileAndLineNumber is false by default -- this means whatever error you make
 * will require both file and line number to be set, unless it is a userland error. Set this argument to true only if
 * there is nothing to point to.
 */
@Suppress("SpellCheckingInspection")
enum class LookmlErrorTemplate(
    override val messageTemplate: String,
    private val shortDocsLink: String?,
    override val userland: Boolean = false,
    override val fatal: Boolean = false,
    override val syntax: Boolean = false,
    override val warning: Boolean = false,
    override val runtimeOnly: Boolean = false,
    explicitlyAllowedWithoutFileAndLineNumber: Boolean = false
) : LookmlErrorCollector.LookmlErrorTemplate {
    /**
     * Measures of type count do not use sql: warn if it's specified.
     */
    COUNT_IGNORES_SQL(
        "Measures of type \"count\" do not use the \"sql\" parameter. Use \"count_distinct\" to count by something " +
            "other than the primary key, or remove the \"sql\" parameter.",
        "develop/count-vs-count-distinct",
        syntax = true,
        warning = true
    ),

    /**
     * Counting on a view without a primary key that is joined in via a one_to_many relationship.
     */
    ONE_TO_MANY_COUNT_WITHOUT_PK(
        "Counting on view (?) without a primary key joined in via a one_to_many relationship can lead to misleading " +
            "results if the many side of the join has no entries.",
        null,
        runtimeOnly = true
    ),

    /**
     * User field references a field whose type is not supported
     */
    INVALID_REF_TYPE(
        "Fields of type \"(?)\" cannot be referenced with \"(?)\". Valid references are (?).",
        null,
        fatal = true
    ),

    /**
     * User is trying to use a feature that the dialect does not support
     */
    DIALECT_DOES_NOT_SUPPORT_BOOLEAN_REFERENCES(
        "SQL dialect (?) does not support referencing fields of type \"yesno\" with \"boolean\". Valid references " +
            "are string, number, unknown.",
        null,
        fatal = true
    ),

    /**
     * User is trying to use a feature that the dialect does not support
     */
    DIALECT_DOES_NOT_SUPPORT_JOINS(
        "(?) does not support joins.",
        null
    ),

    /**
     * There are multiple fields defined with the same name.
     */
    REDEFINITION_OF_FIELD(
        "Redefinition of field '(?)'",
        "kb/analyst/redefinition-of-field-error"
    ),

    /**
     * A field name matches the name of an automatically generated field.
     */
    REDEFINITION_OF_INTERNAL_FIELD(
        "Field \"(?)\" has a name that matches an automatically generated field." +
            " Consider renaming this field or renaming the field \"(?)\", which is generating the conflicting name." +
            " Otherwise unexpected behavior may occur.",
        null,
        warning = true
    ),

    /**
     * There has been a name given to a field_type other than dimension, measure or filter.
     */
    UNKNOWN_FIELD_TYPE(
        "unknown field type '(?)' in field definition",
        "develop/unknown-field-type",
        syntax = true
    ),

    /**
     * Filter expression contains an error.
     */
    GENERIC_ERROR_IN_USER_FILTER_EXPRESSION_SQL(
        "Invalid filter expression: '(?)'. Expression contains errors.",
        null,
        userland = true, fatal = true
    ),

    /**
     * Filter expression error.
     */
    ERROR_IN_FIELD_FILTER_EXPRESSION(
        "Invalid filter expression: (?)",
        null, fatal = true
    ),

    /**
     * A user tried to filter on a field whose filter has been disallowed
     */
    CANNOT_FILTER_ON_FIELD(
        "Cannot filter on \"(?)\". Please remove the filter on this field.",
        null,
        userland = true, fatal = true
    ),

    /**
     * conditionally filter unknown field
     */
    CONDITIONALLY_FILTER_UNKNOWN_FIELD(
        "conditionally_filter: unknown field '(?)' ",
        "develop/conditionally-filter-unknown-field"
    ),

    /**
     * Cancel grouping fields unknown field
     */
    UNKNOWN_CANCEL_GROUPING_FIELD(
        "Unknown field \"(?)\" in \"cancel_grouping_fields\".",
        "develop/cancel-grouping-fields"
    ),

    /**
     * Condition in a Liquid tag is missing.
     */
    CONDITION_LIQUID_NO_FIELD_PROVIDED_ERROR(
        "Must provide a field name for \"condition\".",
        null,
        syntax = true
    ),

    /**
     * Condition in a Liquid tag doesn't exist.
     */
    CONDITION_LIQUID_FIELD_NOT_FOUND_ERROR(
        "Expected expression \"(?)\" in \"condition\" to be a field name.",
        null
    ),

    /**
     * A url is missing in an action
     */
    ACTIONS_MUST_PROVIDE_URL(
        "\"link\" actions must provide a \"url\".",
        null,
        syntax = true
    ),

    /**
     * A url for a link was not https
     */
    ACTIONS_MUST_USE_HTTPS(
        "\"link\" actions must use HTTPS. HTTP is not secure and not supported.",
        null,
        syntax = true
    ),

    /**
     * The url for a data action is not on a pre-approved list in the admin
     */
    URL_NOT_ALLOWED_FOR_DATA_ACTIONS(
        "URL \"(?)\" is not allowed for data actions. The list of allowed URLs can be changed in the admin panel.",
        null,
        syntax = true
    ),

    /**
     * user attribute names in one view should be unique
     */
    DUPLICATE_USER_ATTRIBUTE_NAME(
        "Duplicate name \"(?)\" in user attribute",
        null,
        syntax = true
    ),

    /**
     * using user_attribute_param but no user attribute
     */
    USER_ATTRIBUTE_PARAM_REQUIRES_USER_ATTRIBUTE(
        "\"user_attribute\" is required in \"user_attribute_param\".",
        null,
        syntax = true
    ),

    /**
     * Field definitions must use one of the known type parameters.
     */
    FIELD_DEFINITION_MUST_CONTAIN_NAME_GIVING_PARAM(
        "Field definition must contain a \"dimension\", \"dimension_group\", \"measure\", or \"filter\" parameter.",
        "develop/unknown-field-definition",
        syntax = true,
        warning = true
    ),

    /**
     * Liquid issue, no field provided.
     */
    PARAMETER_LIQUID_NO_FIELD_PROVIDED_ERROR(
        "Must provide a field name for \"parameter\".",
        null,
        syntax = true
    ),

    /**
     * Liquid issue, expression is not a field name.
     */
    PARAMETER_LIQUID_FIELD_NOT_FOUND_ERROR(
        "Expected expression \"(?)\" in \"parameter\" to be a field name.",
        null
    ),

    /**
     * Liquid issue, field provided is not a parameter.
     */
    PARAMETER_FIELD_MUST_BE_A_PARAMETER(
        "Field \"(?)\" must be a parameter to use \"_parameter_value\".",
        "develop/liquid-error",
        fatal = true
    ),

    /**
     * Liquid issue.  Using a date boundary tag with more than 1 filter.
     */
    MORE_THAN_ONE_FILTER_FOR_LIQUID_DATE_BOUNDARY_TAG(
        "Cannot provide more than one filter on field \"(?)\" to use with \"(?)\".",
        null,
        userland = true
    ),

    /**
     * user tried to use liquid 'capture'.  Not supported.
     */
    LIQUID_CAPTURE_NOT_SUPPORTED_ERROR(
        "Looker does not support \"capture\" in Liquid.",
        "develop/liquid-error",
        fatal = true,
        syntax = true
    ),

    /**
     * You cannot use both persist_with and persist_for in the same model: persist_for is ignored.
     */
    PERSIST_WITH_AND_PERSIST_FOR_MODEL_WARNING(
        "You cannot use both \"persist_with\" and \"persist_for\" in the same model: \"persist_for\" ignored.",
        null,
        warning = true
    ),

    /**
     * You cannot use both persist_with and persist_for in the same explore: persist_for is ignored.
     */
    PERSIST_WITH_AND_PERSIST_FOR_EXPLORE_WARNING(
        "Cannot use both \"persist_with\" and \"persist_for\" in the same explore: \"persist_for\" ignored.",
        null,
        warning = true
    ),

    /**
     * An unknown datagroup was specified in a persist_with keyword.
     */
    PERSIST_WITH_UNKNOWN_DATAGROUP(
        "persist_with \"(?)\" declared, but that datagroup is not included in model \"(?)\".",
        null,
        warning = true
    ),

    /**
     * A datagroup definition needs a trigger or max_cache_age.
     */
    DATAGROUP_MUST_HAVE_TRIGGER_OR_MAX_CACHE(
        "Must provide a \"sql_trigger\" or \"max_cache_age\" for datagroup definition.",
        null,
        syntax = true
    ),

    /**
     * an expression parameter appeared on a type that does not support it.
     */
    EXPRESSION_PARAMETER_NOT_SUPPORTED_ON_TYPE(
        "The \"expression\" parameter is not supported on (?) of type \"(?)\".",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * Only one of sql: and expression: can be defined on fields.
     */
    SQL_AND_EXPRESSION(
        "Only one of \"sql\" or \"expression\" is allowed, but both were provided.",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * data test names should be unique in the model
     */
    DUPLICATE_LOOKML_TEST_DECLARATION(
        "A LookML data test named \"(?)\" has been defined multiple times. Each LookML data test in a model must have" +
            " a unique name.",
        null
    ),

    /**
     * Reference to a non-existent view
     */
    UNKNOWN_VIEW_REF(
        "Unknown view \"(?)\" referenced in \"(?)\". View \"(?)\" does not exist in model \"(?)\". " +
            "Check for typos or missing include statements in \"(?)\".",
        null,
        fatal = true
    ),

    /**
     * a referenced view doesn't exist
     */
    UNKNOWN_VIEW(
        "Unknown view '(?)' --> Did you '- include: (?)' in (?).model.lookml?",
        "develop/unknown-view"
    ),

    /**
     * explore definition found in dashboard is not indented properly
     */
    UNEXPECTED_EXPLORE_DEFINITION(
        "Unexpected explore definition. This is likely caused by an indentation error in dashboard file \"(?)\".",
        "develop/unexpected-explore-definition"
    ),

    /**
     * explore names should be unique
     */
    DUPLICATE_EXPLORE_NAMES(
        "An explore named \"(?)\" has been defined multiple times. Each explore in a model must have a unique name.",
        "develop/duplicate-explore"
    ),

    /**
     * an unknown view name was given
     */
    UNKNOWN_VIEW_FOR_EXPLORE(
        "Unknown view \"(?)\".",
        "develop/unknown-view-in-query"
    ),

    /**
     * an explore references a view that is not known
     */
    UNKNOWN_VIEW_REFERENCED_BY_EXPLORE(
        "Unknown view \"(?)\" referenced by explore \"(?)\"",
        "develop/unnamed-view",
        warning = true
    ),

    /**
     * an unexpected or unknown parameter was given
     */
    UNKNOWN_PARAMETER_IN(
        "Unknown or unexpected parameter \"(?)\" in (?).",
        "develop/unknown-parameter",
        syntax = true,
        warning = true
    ),

    /**
     * an unexpected or unknown view parameter name
     */
    UNKNOWN_VIEW_PARAMETER(
        "Unknown view parameter \"(?)\".",
        "develop/unknown-view-paramater",
        syntax = true,
        warning = true
    ),

    /**
     * an unexpected or unknown keyword
     */
    UNKNOWN_KEYWORD(
        "Unknown keyword",
        "develop/model-keyword2"
    ),

    /**
     * unknown keyword in a parse rule
     */
    UNKNOWN_SINGLE_KEYWORD(
        "Unknown keyword: '(?)'",
        "develop/model-keyword1",
        syntax = true
    ),

    /**
     * unknown field in a filter
     */
    INVALID_FILTER_FIELD(
        "Invalid filter: (?)",
        null,
        userland = true
    ),

    /**
     * always_filter with an unknown filter field
     */
    ALWAYS_FILTER_UNKNOWN_FIELD(
        "always_filter: unknown filter field '(?)' ",
        "develop/always-filter-unknown-field"
    ),

    /**
     * always_filter with a field that exists but is not included in the explore
     */
    ALWAYS_FILTER_INACCESSIBLE_FIELD(
        "always_filter: inaccessible filter field \"(?)\". " +
            "Field exists but was not included in the fields for explore \"(?)\"",
        "develop/always-filter-unknown-field",
        warning = true
    ),

    /**
     * reference to a field that is unknown or not accessible
     */
    UNKNOWN_OR_INACCESSIBLE_FIELD(
        "Unknown or inaccessible field \"(?)\" referenced in \"(?)\". Check for typos or append a timeframe" +
            " to the name if the field is type \"time\".",
        "develop/unknown-inaccessible-field/578",
        fatal = true
    ),

    /**
     * unknown field in the filters parameter
     */
    UNKNOWN_FIELD_IN_FILTERS(
        "Unknown field \"(?)\" referenced in \"filters\" parameter.",
        "develop/unknown-inaccessible-field/578",
        fatal = true
    ),

    /**
     * Unknown field
     */
    UNKNOWN_FIELD(
        "Unknown field '(?)'",
        "develop/unknown-inaccessible-field"
    ),

    /**
     * a referenced view was not part of the explore
     */
    INACCESSIBLE_VIEW_REF(
        "Inaccessible view \"(?)\" referenced in \"(?)\". \"(?)\" is not accessible in explore " +
            "\"(?)\". Check for missing joins in explore \"(?)\".",
        null,
        fatal = true
    ),

    /**
     * a cyclic reference of any non-filter field
     */
    CIRCULAR_REFERENCE(
        "Circular reference detected [(?)].",
        null,
        fatal = true
    ),

    /**
     * a cyclic reference just in a field filter
     */
    CIRCULAR_FILTER_REFERENCE(
        "Circular field filter reference",
        "develop/circular-filter-reference",
        fatal = true
    ),

    /**
     * a cyclic order_by_field issue at explore level
     */
    CYCLIC_ORDER_BY_FIELD_REFERENCE(
        "Cyclic references in \"order_by_field\" detected in fields: (?)",
        null
    ),

    /**
     * a join that joins itself
     */
    JOIN_CANNOT_JOIN_ITSELF(
        "join (?) cannot join itself",
        "develop/self-join-with-join-parameter"
    ),

    /**
     * a user tried to set a join type that is not in the list of supported join types, for this dialect.
     */
    UNSUPPORTED_OR_UNKNOWN_JOIN_TYPE(
        "Join \"(?)\" is not supported in (?) or is unknown. Must be one of (?).",
        "develop/unknown-join",
        syntax = true
    ),

    /**
     * use of an invalid join relationship.
     */
    INVALID_JOIN_RELATIONSHIP(
        "Join \"relationship\" must be one of one_to_one, one_to_many, many_to_one, many_to_many.",
        "develop/unknown-relationship",
        syntax = true
    ),

    /**
     * no relationship given to a join.
     */
    JOIN_RELATIONSHIP_MISSING(
        "\"relationship\" missing, assumed to be many_to_one.",
        "develop/missing-relationship",
        syntax = true,
        warning = true
    ),

    /**
     * missing or misspelled join method parameter
     */
    MISSING_OR_MISSPELLED_JOIN_METHOD(
        "join[(?)] in (?), missing or mis-spelled join method",
        "develop/missing-join"
    ),

    /**
     * a user tried to use a foreign key that was invalid
     */
    UNKNOWN_FOREIGN_KEY(
        "join: '(?)' foreign_key: '(?)': '(?)' is not a known LookML field.",
        "develop/join-missing-primary-key",
        fatal = true
    ),

    /**
     * a user tried to use a foreign key defined in the same view as the join.
     */
    FOREIGN_KEY_CANNOT_BE_IN_SAME_VIEW_AS_JOIN(
        "foreign_key '(?)': cannot be in the same table as the table being joined.  " +
            "Hint: Which field in '(?)' links to the primary key in '(?)'?",
        "develop/join-primary-key-same-source-table",
        fatal = true
    ),

    /**
     * a user tried to use a foreign key when there was no primary key for the joined view.
     */
    FOREIGN_KEY_WITH_NO_PRIMARY_KEY(
        "join: (?): Can not join because no primary key defined in view '(?)'. " +
            "Hint: Add 'primary_key: true' to the appropriate dimension.",
        "develop/missing-primary-key",
        fatal = true
    ),

    /**
     * a user tried to create a symmetric aggregate but the view had no primary key.
     */
    DISTINCT_AGG_NO_PRIMARY_KEY(
        "Can't compute distinct value, no primary_key declared in view '(?)'.",
        "develop/missing-primary-key",
        fatal = true
    ),

    /**
     * an always_join parameter pointed to a join that cannot be found.
     */
    UNKNOWN_ALWAYS_JOIN(
        "always_join: Unknown Join (?)",
        "develop/always-join-unknown-join"
    ),

    /**
     * two views were joined onto the same view_label
     */
    JOINS_JOIN_THE_SAME_VIEW_LABEL(
        "Join \"(?)\" and join \"(?)\" join the same view onto the label \"(?)\". " +
            "Assign a view_label to one of them to avoid duplicate fields in \"(?)\".",
        null,
        warning = true
    ),

    /**
     * an unknown access grant was referenced for a model.
     */
    UNKNOWN_ACCESS_GRANT(
        "Unknown access grant (?) for model (?)",
        null,
        fatal = true
    ),

    /**
     * this is a case where an editable attribute is used as an access filter value
     */
    CANNOT_USE_EDITABLE_USER_ATTRIBUTE_AS_ACCESS_FILTER(
        "Cannot use \"(?)\" as access filter since any user can edit their own value.",
        null,
        fatal = true
    ),

    /**
     * this is a case where an hidden value attribute is used as an access filter value
     */
    CANNOT_USE_HIDDEN_USER_ATTRIBUTE_AS_ACCESS_FILTER(
        "Cannot use hidden value user attribute \"(?)\" as access filter",
        null,
        fatal = true
    ),

    /**
     * error where the user attribute field of an access filters does not exist
     */
    UNKNOWN_FIELD_FOR_ACCESS_FILTER(
        "Unknown access filter field for user attribute: \"(?)\".",
        null,
        fatal = true
    ),

    /**
     * error where an access filter has no field parameter
     */
    ACCESS_FILTER_MUST_SPECIFY_FIELD(
        "Must specify a \"field:\" parameter for an access filter.",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * tried to use an access_filter with a field that the current user did not have set.
     */
    ACCESS_FILTER_UNSET_FOR_USER(
        "Access filter field \"(?)\" on model \"(?)\" is unset for the current user.",
        "develop/missing-access-filter",
        userland = true,
        fatal = true
    ),

    /**
     * error where the user attribute set in the file does not exist
     */
    DNE_USER_ATTRIBUTE(
        "No user attribute with name \"(?)\".",
        null,
        fatal = true
    ),

    /**
     * error where the user attribute set in the file does not exist
     */
    DNE_USER_ATTRIBUTE_2(
        "User attribute \"(?)\" does not exist.",
        null,
        fatal = true
    ),

    /**
     * error where the user attribute has hidden values and the user is using it in liquid
     */
    USER_ATTRIBUTE_VALUE_IS_HIDDEN(
        "Cannot reference user attribute \"(?)\" in liquid because it has hidden values.",
        "develop/liquid-error",
        fatal = true,
        syntax = true
    ),

    /**
     * error where the user attribute has requires defaults and the user is using it in liquid
     */
    USER_ATTRIBUTE_NOT_DEFAULTABLE(
        "Cannot reference user attribute \"(?)\" in liquid in case requiring defaults.(?)",
        null,
        syntax = true
    ),

    /**
     * error where the user tries to use an access filter on a model and they do not have the value set.
     */
    ACCESS_FILTER_WITH_NO_VALUE_FOR_USER_ATTRIBUTE(
        "No value of user attribute \"(?)\" set for current user.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * error where the attribute referenced in an access_grant does not exist
     */
    UNKNOWN_USER_ATTRIBUTE_FOR_ACCESS_GRANT(
        "Unknown user attribute \"(?)\" for access_grant \"(?)\"",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * error where the attribute referenced in an access_grant is hidden
     */
    CANNOT_USE_HIDDEN_ATTR_FOR_ACCESS_GRANT(
        "Cannot use hidden user attribute \"(?)\" for access_grant \"(?)\"",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * error where the attribute referenced in an access_grant is user editable
     */
    CANNOT_USE_EDITABLE_ATTR_FOR_ACCESS_GRANT(
        "Cannot use user-editable attribute \"(?)\" for access_grant \"(?)\"",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * This is an error where you have a suggest_dimension that has the same value as the field that contains it.
     */
    SUGGEST_DIMENSION_CIRCULAR_REFERENCE(
        "\"suggest_dimension\" in field \"(?)\" references itself",
        null,
        syntax = true
    ),

    /**
     * A suggest_dimension that points to an unknown or excluded field.
     */
    UNKNOWN_OR_EXCLUDED_SUGGEST_DIMENSION(
        "Unknown or excluded suggest_dimension \"(?)\" in field \"(?)\"",
        null,
        warning = true
    ),

    /**
     * This is where a field name is also defined as a field alias for another field.
     */
    FIELD_NAME_SHADOWS_ALIAS(
        "Field \"(?)\" is also an alias of \"(?)\". \"(?)\" will be used and field \"(?)\" will be ignored.",
        null,
        warning = true
    ),

    /**
     * Field names may not begin with a period.
     */
    FIELD_NAMES_CANNOT_START_WITH_PERIOD(
        "Field names may not begin with a period (\".\") character.",
        "lookml/types/view/dimension",
        fatal = true
    ),

    /**
     * Field names may not end with a period.
     */
    FIELD_NAMES_CANNOT_END_WITH_PERIOD(
        "Field names may not end with a period (\".\") character.",
        "lookml/types/view/dimension",
        fatal = true
    ),

    /**
     * Field names may contain at most one period.
     */
    FIELD_NAMES_CANNOT_CONTAIN_MORE_THAN_ONE_PERIOD(
        "Field names may not contain more than one period (\".\") character.",
        "lookml/types/view/dimension",
        fatal = true
    ),

    /**
     * Field name is not a valid identifier.
     */
    VARIABLE_LIKE_FIELD_NAME_ERROR(
        "Invalid field name \"(?)\". Field names may only include letters, numbers and underscores and must start " +
            "with a letter or underscore for (?).",
        null
    ),

    /**
     * Field name contains characters other than letters, numbers and underscores.
     */
    FIELD_NAME_ERROR(
        "Invalid field name \"(?)\". Field names may only include letters, numbers and underscores for (?).",
        null
    ),

    /**
     * User tried to use both pivots and unsorted.
     */
    CANNOT_USE_UNSORTED_WITH_PIVOTS(
        "Cannot pass the __UNSORTED__ flag to turn off sorts with pivots: flag ignored.",
        null,
        userland = true
    ),

    /**
     * Field type that cannot be used in filters
     */
    FIELD_TYPE_CANNOT_BE_USED_IN_FILTERS(
        "Fields of type \"(?)\" cannot be used in filters.",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * filters: used on a measure of a non-aggregate type.
     */
    FILTERS_NOT_SUPPORTED_ON_TYPE(
        "'filters:' is not supported for measures of non-aggregate type '(?)'",
        "develop/non-aggregated-filters",
        syntax = true
    ),

    /**
     * Invalid date filter
     */
    INVALID_DATE_FILTER_SYNTAX(
        "Invalid date filter syntax: \"(?)\"",
        "develop/date-filter-syntax",
        userland = true,
        fatal = true
    ),

    /**
     * Invalid number filter (or at least one filter thought to be one)
     */
    INVALID_NUMBER_FILTER_SYNTAX(
        "Invalid number filter syntax: \"(?)\"",
        "develop/filter-syntax",
        userland = true,
        fatal = true
    ),

    /**
     * Invalid location filter
     */
    INVALID_LOCATION_FILTER_STRING(
        "Invalid location filter string: (?)",
        "develop/location-filter-string",
        userland = true,
        fatal = true
    ),

    /**
     * Invalid dynamic fields JSON
     */
    INVALID_DYNAMIC_FIELDS_JSON(
        "Invalid dynamic_fields JSON: (?)",
        null,
        userland = true
    ),

    /**
     * dynamic_fields JSON must be an array
     */
    DYNAMIC_FIELDS_JSON_MUST_BE_ARRAY(
        "dynamic_fields JSON must be an array.",
        null
    ),

    /**
     * Custom measure based on a field that does not exist
     */
    DYNAMIC_FIELD_BASED_ON_FIELD_DNE(
        "Field \"(?)\" for custom measure does not exist.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Custom measure based on a dimension, but no type given
     */
    BASED_ON_DIMENSION_MUST_HAVE_TYPE(
        "Measure \"(?)\" is based on a dimension, but does not specify \"type\".",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Custom measure with a bad type
     */
    INVALID_TYPE_FOR_CUSTOM_MEASURE(
        "Measure \"(?)\" has an invalid type \"(?)\".",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Custom measure can only be based on dimension or measure, but it's the wrong type
     */
    BASED_ON_FIELD_MUST_BE_DIM_OR_MEASURE(
        "Custom measure must be based on a measure or dimension, but \"(?)\" is a (?).",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Custom dimension must include an expression
     */
    CUSTOM_DIMENSION_MUST_INCLUDE_EXPRESSION(
        "Custom dimension \"(?)\" must include an \"expression\" field.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Custom measure cannot reference multiple views
     */
    REFERENCED_MULTIPLE_VIEWS_IN_CUSTOM_MEASURE(
        "Measure \"(?)\" depends on fields from multiple views which is not supported for custom measures.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Dynamic Measure based on another Dynamic Measure forming a circular reference
     */
    DYNAMIC_MEASURE_BASED_ON_CIRC_REF(
        "Circular dependency in dynamic fields 'based_on' other dynamic fields.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Measure could not be pivoted
     */
    CANNOT_PIVOT_MEASURE(
        "Cannot pivot measure (?).",
        null,
        userland = true
    ),

    /**
     * An unknown map layer name was specified
     */
    NO_SUCH_MAP_LAYER(
        "No map layer named \"(?)\" is defined. Must be one of (?)",
        "lookml/types/map_layer",
        syntax = true,
        warning = true
    ),

    /**
     * Invalid value format given as a standalone parameter for a field
     */
    INVALID_VALUE_FORMAT(
        "Invalid \"value_format\". (?)",
        "develop/invalid-value-format",
        syntax = true,
        warning = true
    ),

    /**
     * A name that wasn't predeclared as a value format name
     */
    NO_SUCH_NAMED_VALUE_FORMAT(
        "No value format named \"(?)\" is defined. Must be one of (?)",
        "develop/value-format-name",
        syntax = true,
        warning = true
    ),

    /**
     * There was no "name:" given to a value format definition
     */
    NO_NAME_GIVEN_FOR_VALUE_FORMAT(
        "No \"name\" given for value format definition.",
        null,
        syntax = true
    ),

    /**
     * Definition name fails to meet identifier rules
     */
    INVALID_VALUE_FORMAT_NAME(
        "Value format names may only include letters, numbers and underscores.",
        null,
        syntax = true
    ),

    /**
     * There was no format given in a definition
     */
    NO_VALUE_FORMAT_GIVEN_IN_DEFINITION(
        "No \"value_format\" given for value format definition.",
        null,
        syntax = true
    ),

    /**
     * The value_format given in a definition was bad
     */
    INVALID_VALUE_FORMAT_STRING_IN_DEFINITION(
        "Invalid \"value_format\" string \"(?)\" in value format definition. (?)",
        null,
        syntax = true,
        warning = true
    ),

    /**
     * Sort on a column that is not selected
     */
    SORT_IGNORED_WHEN_COLUMN_NOT_SELECTED(
        "Sort on \"(?)\" will be ignored because the column is not selected",
        null,
        userland = true,
        warning = true
    ),

    /**
     * Sort on a calculated field that appears before a database column in sort order
     */
    CALC_SORT_BEFORE_DB_SORT(
        "Calculated field '(?)' appears in the sort order before '(?)'." +
            " Calculated field sorts must be after all database sorts.",
        "query/calc-limit-reached",
        userland = true,
        fatal = true
    ),

    /**
     * no value given in an allowed_values list element.
     */
    ALLOWED_VALUES_REQUIRES_VALUE(
        "No \"value\" provided for \"allowed_values\" entry.",
        null,
        syntax = true
    ),

    /**
     * A filter used a label of an allowed_values entry instead of its value
     */
    ALLOWED_VALUES_LABEL_NOT_ALLOWED(
        "The filter \"(?)\" should be a value, not a label",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * A filter was applied that is not allowed by an allowed_values parameter
     */
    FILTER_NOT_ALLOWED_BY_ALLOWED_VALUES(
        "The filter \"(?)\" is not allowed.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * The user tried to convert a timezone where one is not set
     */
    USER_TZ_WITH_NO_DB_TIMEZONE(
        "Could not convert timezone, because no time zone is set for connection '(?)'. " +
            "An admin must set a timezone for the connection if user time zones are enabled.",
        "develop/convert-tz-without-set-tz",
        userland = true
    ),

    /**
     * This dialect doesn't support allow_large_results
     */
    DIALECT_DOES_NOT_SUPPORT_ALLOW_LARGE_RESULTS(
        "(?) does not support allow_large_results.",
        "query/bigquery-allow-large-results",
        userland = true,
        fatal = true
    ),

    /**
     * This user is trying to run a big query with pivots
     */
    ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_PIVOTS(
        "Cannot allow_large_results in the context of pivots.",
        "query/bigquery-allow-large-results",
        userland = true,
        fatal = true
    ),

    /**
     * This user is trying to run a big query with fill fields
     */
    ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_FILL_FIELDS(
        "Cannot allow_large_results in the context of fill fields.",
        "query/bigquery-allow-large-results",
        userland = true,
        fatal = true
    ),

    /**
     * This user is trying to run a big query with table calculations
     */
    ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_TABLE_CALCS(
        "Cannot allow_large_results in the context of table calculations.",
        "query/bigquery-allow-large-results",
        userland = true,
        fatal = true
    ),

    /**
     * This user is trying to run a big query with a limit
     */
    ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_LIMIT(
        "Only unlimited queries can run with allow_large_results",
        "query/bigquery-allow-large-results",
        userland = true,
        fatal = true
    ),

    /**
     * User tried list, but the dialect doesn't support it.
     */
    DIALECT_DOES_NOT_SUPPORT_LIST_TYPE(
        "Measures of type \"list\" are not supported on (?).",
        "develop/list-not-supported",
        fatal = true
    ),

    /**
     * User tried percentile or median, but the dialect doesn't support it.
     */
    DIALECT_DOES_NOT_SUPPORT_PERCENTILE(
        "Dialect \"(?)\" does not support (?)s.",
        null,
        fatal = true
    ),

    /**
     * a measure in a symmetric aggregate query was a median or percentile
     */
    DIALECT_DOES_NOT_SUPPORT_PERCENTILE_DISTINCT(
        "SQL Dialect \"(?)\" does not support Symmetric Aggregates with percentiles, field ignored.",
        "develop/symmetric-aggregate-error",
        fatal = true
    ),

    /**
     * You cannot reference other measures in a built-in measure, error
     */
    BUILT_IN_MEAUSURES_CANNOT_REFERENCE_OTHER_MEASURES(
        "Measures with Looker aggregations (sum, average, min, max, list types) may not reference other measures.",
        "develop/nested-aggregates",
        syntax = true
    ),

    /**
     * If a user has an aggregate expression directly in a dimension
     */
    DIMENIONS_CANNOT_REFERENCE_AGGREGATES(
        "Field references an aggregate \"(?)\" but is specified as a \"dimension\". If you want to use aggregations " +
            "such as sum, average, count, use a measure type instead.",
        "develop/field-refs-aggregate",
        fatal = true
    ),

    /**
     * This is when a user tries to use a filter with a field that uses an aggregate expression
     */
    FILTER_EXPRESSION_CANNOT_REFERENCE_AGGREGATES(
        "Filter expressions cannot reference aggregate field \"(?)\".",
        "develop/filter-exp-agg-field",
        userland = true,
        fatal = true
    ),

    /**
     * ${TABLE} used in a property that is not SQL
     */
    TABLE_NOT_ALLOWED_NON_SQL_PROPERTY(
        "\"\${TABLE}\" is not allowed in the \"(?)\" property.",
        null,
        syntax = true
    ),

    /**
     * The user has a sql_table_name and derived_table on the same view
     */
    VIEW_CANNOT_USE_BOTH_DERIVED_TABLE_AND_SQL_TABLE_NAME(
        "Cannot specify both sql_table_name and derived_table for view (?)",
        "develop/combine-sql-table-name-and-derived-table",
        syntax = true
    ),

    /**
     * A derived table may not reference its own sql_table_name, this is recursion.
     */
    CANNOT_REFERENCE_OWN_SQL_TABLE_NAME(
        "Cannot reference SQL_TABLE_NAME of (?) from a view or join with the same name. " +
            "You can rename this join or view to successfully perform the reference.",
        null,
        fatal = true
    ),

    /**
     * subtotal should have at least one measure
     */
    SUBTOTAL_MUST_USE_MEASURE(
        "Subtotal should have at least one measure",
        null,
        userland = true
    ),

    /**
     * subtotal with filter on measure would not necessarily have summable measure data
     */
    CANNOT_SUBTOTAL_WHEN_FILTERING_ON_MEASURE(
        "Cannot subtotal when filtering on measure \"(?)\". Subtotals not calculated.",
        null,
        userland = true
    ),

    /**
     * subtotal field not in the grouping fields
     */
    CANNOT_SUBTOTAL_ON_UNGROUPED_FIELD(
        "Requested subtotal on field (?) but it was not in the grouping fields. Subtotal ignored.",
        null,
        userland = true
    ),

    /**
     * cannot subtotal when it is the rightmost grouped field
     */
    CANNOT_SUBTOTAL_ON_RIGHTMOST_GROUPED_FIELD(
        "Cannot subtotal on field (?) when it is the rightmost grouped field.",
        null,
        userland = true
    ),

    /**
     * totals turned off, can't render them separately for liquid in a derived table
     */
    TOTALS_TURNED_OFF_CANNOT_RENDER_SEPARATELY_IN_DERIVED_TABLE(
        "Totals were turned off for this query. Cannot render totals separately for liquid in a derived table in dialect (?).",
        null,
        userland = true
    ),

    /**
     * facts query with no fields
     */
    MUST_QUERY_AT_LEAST_ONE_DIMENSION_OR_MEASURE(
        "Must query at least one dimension or measure",
        "query/needs-dimension-and-measure",
        userland = true,
        fatal = true
    ),

    /**
     * a field cannot be calculated because the data has fanned out
     */
    FIELD_CANNOT_BE_CALCULATED_DUE_TO_FANOUT(
        "Field '(?)' cannot be calculated in this query because the data has fanned out.",
        "develop/symmetric-aggregate-error",
        explicitlyAllowedWithoutFileAndLineNumber = true
    ),

    /**
     * a field cannot be calculated because of a one_to_many or many_to_many join.
     */
    FIELD_CANNOT_BE_CALCULATED_DUE_TO_JOIN(
        "Field '(?)' cannot be calculated because of a one_to_many or many_to_many join." +
            " Consider adding a primary key to '(?)'",
        "develop/symmetric-aggregate-error",
        runtimeOnly = true,
        explicitlyAllowedWithoutFileAndLineNumber = true
    ),

    /**
     * a field depends on a field that cannot be calculated because of a one_to_many or many_to_many join.
     */
    FIELD_CANNOT_BE_CALCULATED_DUE_TO_JOIN_DEPENDENCY(
        "Field '(?)' depends on '(?)' which cannot be calculated because of a one_to_many or many_to_many join." +
            " Consider adding a primary key to '(?)'",
        "develop/symmetric-aggregate-error",
        runtimeOnly = true,
        explicitlyAllowedWithoutFileAndLineNumber = true
    ),

    /**
     * list field not provided
     */
    LIST_MEASURE_MUST_HAVE_LIST_FIELD(
        "A \"list_field\" must be defined for measures of type \"list\".",
        "develop/list-field-not-defined",
        fatal = true
    ),

    /**
     * list field references an unknown field
     */
    UNKNOWN_LIST_FIELD(
        "Unknown field \"(?)\" referenced by \"list_field\".",
        "develop/list-field-unknown-field",
        fatal = true
    ),

    /**
     * list field circular reference
     */
    LIST_FIELD_CIRCULAR_REFERENCE(
        "Circular reference \"(?)\" in \"list_field\".",
        "develop/list-field-circular-reference"
    ),

    /**
     * list field must be dimension
     */
    LIST_FIELD_MUST_REFERENCE_DIMENSION(
        "\"list_field\" must reference a dimension.",
        "develop/list-field-reference-dimension",
        fatal = true
    ),

    /**
     * filtered measure cannot be filtered by a measure.
     */
    CANNOT_FILTER_MEASURE_BY_MEASURE(
        "Cannot filter a measure by another measure.",
        "develop/measure-in-filtered-measure",
        fatal = true,
        syntax = true
    ),

    /**
     * Custom dimension must include an expression.
     */
    DYNAMIC_DIMENSION_MUST_HAVE_EXPRESSION(
        "Custom dimension \"(?)\" must include an \"expression\" field.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * bad expression type on a custom dimension
     */
    BAD_TYPE_ON_DYNAMIC_DIMENSION(
        "Custom dimensions do not support expressions of type \"(?)\".",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * the filter on a filtered measure must result in a yesno
     */
    FILTER_ON_MEASURE_NOT_YESNO(
        "Filtered measures must have a filter expression that results in a \"yesno\".",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * a field type that can't be supported as a primary key.
     */
    FIELD_TYPE_CANNOT_BE_PRIMARY_KEY(
        "Field of type (?) can not be a primary key.",
        "develop/primary-key-type",
        fatal = true
    ),

    /**
     * the lookml did not indicate what percentile to compute
     */
    NO_PERCENTILE_DECLARED(
        "Can't compute percentile measure, no percentile declared on field '(?)'.",
        null,
        fatal = true
    ),

    /**
     * the declared percentile is not strictly between 0 and 100
     */
    INVALID_PERCENTILE(
        "Can't compute percentile measure in field '(?)'." +
            " Value of \"percentile\" must be strictly between 0 and 100.",
        null,
        fatal = true
    ),

    /**
     * user declared a dimension of type "duration" with "sql" parameter.
     */
    DURATION_DIMENSION_CANNOT_USE_SQL(
        "The \"duration\" field type does not use the \"sql\" parameter." +
            " Please use \"sql_start\" and \"sql_end\" instead.",
        null,
        syntax = true,
        warning = true
    ),

    /**
     * user declared a dimension of type "duration" without both "sql_start" and "sql_end" parameters.
     */
    DURATION_DIMENSION_USES_SQL_START_AND_END(
        "The \"duration\" field type requires both \"sql_start\" and \"sql_end\".",
        null,
        syntax = true
    ),

    /**
     * user declared a dimension of type "time" with "interval" parameter.
     */
    TIME_DIMENSION_USES_TIMEFRAMES(
        "The \"time\" field type does not support \"intervals\". Please use \"timeframes\" instead.",
        null,
        syntax = true,
        warning = true
    ),

    /**
     * user declared a dimension of type "duration" with "timeframes" parameter.
     */
    DURATION_DIMENSION_USES_INTERVALS(
        "The \"duration\" field type does not support \"timeframes\". Please use \"intervals\" instead.",
        null,
        syntax = true,
        warning = true
    ),

    /**
     * duration dimension_group means there could be a whole number of duration_year etc...  but each of them needs
     * their own locale keywords.
     */
    DURATION_DIMENSION_GROUP_DOES_NOT_SUPPORT_LOCALIZATION(
        "Type \"duration\" on a \"dimension_group\" is not fully supported for localization. " +
            "Please make individual dimensions of type duration_year, duration_month, ..., " +
            "and group them using localized \"group_label\" and \"group_item_label\".",
        null,
        syntax = true,
        warning = true
    ),

    /**
     * time dimension_group means there could be a whole number of date_date etc...  but each of them needs
     * their own locale keywords.
     */
    TIME_DIMENSION_GROUP_DOES_NOT_SUPPORT_LOCALIZATION(
        "Type \"time\" on a \"dimension_group\" is not fully supported for localization. " +
            "Please make individual dimensions of type date_date, date_month, ..., " +
            "and group them using localized \"group_label\" and \"group_item_label\".",
        null,
        syntax = true,
        warning = true
    ),

    /**
     * an interval value was given of type "duration" that was invalid.
     */
    INVALID_INTERVAL_VALUE(
        "\"(?)\" is not allowed as an interval for type \"duration\"",
        null,
        syntax = true
    ),

    /**
     * localization is not enabled at all
     */
    LOCALIZATION_NOT_ENABLED(
        "Localization not enabled for this project.",
        null
    ),

    /**
     * the locale keyword was not found
     */
    KEY_NOT_LOCALIZED(
        "Invalid locale keyword \"(?)\" for locale \"(?)\".",
        null
    ),

    /**
     * the user's locale is not defined in the project
     */
    INVALID_LOCALE(
        "Invalid locale for user \"(?)\", not defined in project.",
        null
    ),

    /**
     * model did not contain a label when localization is strict.
     */
    MODEL_LABEL_NOT_LOCALIZED_IN_STRICT(
        "Model \"(?)\" must have a localized label when localization is \"strict\".",
        null,
        syntax = true
    ),

    /**
     * a field's expression evaluates to a type that does not match the field type.
     */
    FIELD_EXPRESSION_TYPE_MISMATCH(
        "Expressions for fields of type \"(?)\" must evaluate to \"(?)\", but the provided expression evaluates to \"(?)\".",
        null,
        fatal = true
    ),

    /**
     * a field type that cannot be referenced.
     */
    FIELD_CANNOT_BE_REFERENCED(
        "Fields of type \"(?)\" cannot be referenced.",
        null,
        fatal = true
    ),

    /**
     * type in a field that cannot be directly referenced with some exceptions
     */
    FIELD_CANNOT_BE_REFERENCED_DIRECTLY(
        "Fields of type \"(?)\" cannot be referenced directly. Valid references are (?).",
        null,
        fatal = true
    ),

    /**
     * A location field cannot work without a pointer to where the lat and long is stored.
     */
    LOCATION_REQUIRES_LAT_AND_LNG(
        "The \"location\" field type requires both \"sql_latitude\" and \"sql_longitude\".",
        "develop/location-missing-lat-long",
        syntax = true,
        warning = true
    ),

    /**
     * Locations cannot use sql.
     */
    LOCATION_CANNOT_USE_SQL(
        "The \"location\" field type does not use the \"sql\" parameter." +
            " Please use \"sql_latitude\" and \"sql_longitude\" instead.",
        "develop/location-with-sql",
        syntax = true,
        warning = true
    ),

    /**
     * This dialect does not support location types.
     */
    DIALECT_DOES_NOT_SUPPORT_LOCATIONS(
        "The \"location\" field type is not currently supported on (?).",
        "develop/location-not-supported",
        syntax = true,
        warning = true
    ),

    /**
     * A filter on an unquoted field contains disallowed characters.
     */
    BAD_CHARACTER_IN_UNQUOTED_FILTER(
        "Filter on unquoted field (?) must contain only underscores, numbers, letters, '.', or '$'.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * A number field that is not a parameter was used as a parameter.
     */
    CANNOT_USE_NON_PARAM_NUMBER_FIELD(
        "Cannot use non-parameter number field \"(?)\" as parameter",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * A date field that is not a parameter was used as a parameter.
     */
    CANNOT_USE_NON_PARAM_DATE_FIELD(
        "Cannot use non-parameter date field \"(?)\" as parameter",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * Filters on a date parameter must be a literal date or datetime.
     */
    DATE_PARAM_FILTER_MUST_BE_LITERAL(
        "Filter on date parameter \"(?)\" must be a literal date or datetime",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * number parameters can only be one value with no operator.
     */
    NUMBER_PARAM_FILTER_MUST_BE_SIMPLE(
        "Filter on parameter \"(?)\" with type \"number\" must be a plain number",
        null,
        userland = true,
        fatal = true,
        syntax = true
    ),

    /**
     * The label_from_parameter parameter for a parameter must refer to another parameter.
     */
    LABEL_FROM_PARAM_MUST_BE_ON_PARAM(
        "\"label_from_parameter\" of \"(?)\" must refer to a parameter.",
        null
    ),

    /**
     * parameters must only accept a single value.
     */
    MULTIPLE_VALUES_IN_PARAM(
        "Cannot pass multiple filter values to parameter field \"(?)\"",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * parameters can only accept literal strings.
     */
    NON_LITERAL_STRING_IN_PARAM(
        "Cannot use non-literal string filter for parameter field \"(?)\"",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Users should not reference _filters in SQL
     */
    LIQUID_FILTERS_IN_SQL(
        "Cannot use \"_filters\" in SQL.",
        "develop/liquid-error",
        fatal = true,
        syntax = true
    ),

    /**
     * Users must reference filtered fields in liquid
     */
    LIQUID_FILTER_EXPECTS_FIELD(
        "Expected value \"(?)\" in \"_filters\" to be a field name.",
        null,
        warning = true
    ),

    /**
     * Users should use _filters with the sql_quote filter
     */
    FILTERS_WITHOUT_SQL_QUOTE(
        "Using \"_filters[]\" in Derived Table SQL without \"sql_quote\" is discouraged.",
        "develop/liquid-filters-error",
        warning = true
    ),

    /**
     * _filters used directly instead of indexed by a field
     */
    LIQUID_FILTERS_IS_A_COLLECTION(
        "_filters is a collection of values, use _filters['view.my_field'] to access the filter value for a field.",
        null,
        syntax = true
    ),

    /**
     * Bad liquid can cause errors.
     */
    LIQUID_RENDER_ERROR(
        "Liquid could not be rendered, check for syntax errors or unicode characters.",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * The name of a parameter or other liquid variable is incorrect.
     */
    LIQUID_VARIABLE_NOT_FOUND(
        "Variable not found \"(?)\".",
        "develop/liquid-error",
        fatal = true
    ),

    /**
     * The name of a liquid variable is incorrect, reported without being fatal.
     */
    LIQUID_VARIABLE_NOT_FOUND_NOT_FATAL(
        "Variable not found \"(?)\".",
        "develop/liquid-error"
    ),

    /**
     * Distance fields do not use the sql parameter.
     */
    DISTANCE_CANNOT_USE_SQL(
        "The \"distance\" field type does not use the \"sql\" parameter." +
            " Please use \"start_location_field\" and \"end_location_field\" instead.",
        null,
        syntax = true
    ),

    /**
     * The start_location_field parameter is required for fields of type distance
     */
    DISTANCE_REQUIRES_START_LOCATION_FIELD(
        "\"start_location_field\" is required for fields of type \"distance\".",
        null,
        fatal = true
    ),

    /**
     * The end_location_field parameter is required for fields of type distance
     */
    DISTANCE_REQUIRES_END_LOCATION_FIELD(
        "\"end_location_field\" is required for fields of type \"distance\".",
        null,
        fatal = true
    ),

    /**
     * The start_location_field parameter references itself circularly.
     */
    START_LOCATION_CIRCULAR_REFERENCE(
        "Circular reference \"(?)\" in \"start_location_field\".",
        null
    ),

    /**
     * The end_location_field parameter references itself circularly.
     */
    END_LOCATION_CIRCULAR_REFERENCE(
        "Circular reference \"(?)\" in \"end_location_field\".",
        null
    ),

    /**
     * The start_location_field parameter references an unknown field.
     */
    UNKNOWN_START_LOCATION_FIELD(
        "Unknown field \"(?)\" referenced by \"start_location_field\".",
        null,
        fatal = true
    ),

    /**
     * The end_location_field parameter references an unknown field.
     */
    UNKNOWN_END_LOCATION_FIELD(
        "Unknown field \"(?)\" referenced by \"end_location_field\".",
        null,
        fatal = true
    ),

    /**
     * The start_location_field parameter must be of type LOCATION
     */
    START_LOCATION_FIELD_MUST_BE_LOCATION(
        "Field \"(?)\" referenced by \"start_location_field\" must be of type \"location\".",
        null,
        fatal = true
    ),

    /**
     * The end_location_field parameter must be of type LOCATION
     */
    END_LOCATION_FIELD_MUST_BE_LOCATION(
        "Field \"(?)\" referenced by \"end_location_field\" must be of type \"location\".",
        null,
        fatal = true
    ),

    /**
     * Invalid units for the distance field type.
     */
    INVALID_DISTANCE_UNITS(
        "Invalid \"units\". Must be one of (?)",
        null,
        fatal = true,
        syntax = true
    ),

    /**
     * Tried to use an unknown user attribute
     */
    UNKNOWN_USER_ATTRIBUTE(
        "Unknown user attribute \"(?)\".",
        null,
        userland = true
    ),

    /**
     * Filtering by hidden value attributes is not supported
     */
    CANNOT_FILTER_BY_HIDDEN_VALUE_ATTRIBUTE(
        "Can't filter by hidden value attribute \"(?)\"",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Filtering by attributes whose values users cannot view is not supported
     */
    CANNOT_FILTER_BY_NON_VIEWABLE_ATTRIBUTE(
        "Users must be able to view their values of \"(?)\" to use it as a filter.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Attempting to filter by a user attribute that has no value set.
     */
    NO_VALUE_FOR_FILTER_ATTRIBUTE(
        "No value of user attribute \"(?)\" set.",
        null,
        userland = true,
        fatal = true
    ),

    /**
     * Parameter with "duration" type must be a number followed by a unit, like "48 hours"
     */
    MALFORMED_DURATION_PARAMETER(
        "The parameter \"(?)\" should be a number followed by a unit, like \"48 hours\".",
        null
    ),

    /**
     * Parameter with "duration" type must have units of seconds, minutes, or hours
     */
    BAD_DURATION_UNIT(
        "Duration unit for \"(?)\" must be one of second, minute, hour.",
        null
    ),

    /**
     * The Dialect does not support case-sensitive
     */
    DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE(
        "Dialect (?) does not support case_sensitive.",
        "develop/case-sensitive-unsupported",
        syntax = true,
        warning = true
    ),

    /**
     * order_by_field parameter must be the same as the type of the field -- to wit, dimensions cannot be order by
     * a measure.
     */
    ORDER_BY_FIELD_IS_MEASURE_IFF_FIELD_IS_MEASURE(
        "\"order_by_field\" must reference a field of similar type measure or dimension, but \"(?)\" is a (?) and \"(?)\" is a (?).",
        "develop/order-by-field-must-match-field-type",
        syntax = true,
        warning = true
    ),

    /**
     * can_filter cannot be false for a filter
     */
    CAN_FILTER_CANNOT_BE_FALSE_FOR_FILTERS(
        "The \"can_filter\" parameter cannot be set to false for filter fields.",
        null,
        syntax = true
    ),

    /**
     * can_filter cannot be true for some field types
     */
    CAN_FILTER_CANNOT_BE_SET_FOR_FIELD_TYPE(
        "The \"can_filter\" parameter cannot be set to true for fields of type \"(?)\".",
        null,
        syntax = true
    ),

    /**
     * drill_fields on a dimension with can_filter false
     */
    DRILL_FIELDS_WITH_FALSE_CAN_FILTER(
        "Drill fields cannot be set on dimensions with \"can_filter: false\".",
        null,
        syntax = true
    ),

    /**
     * attempt to use a value in the filters parameter but "can_filter" was set to false
     */
    FIELD_CANNOT_BE_FILTERED(
        "Field \"(?)\" cannot be used in the \"filters\" parameter.",
        null,
        fatal = true,
        syntax = true
    );
    /**
     * This is lazy because the enum entries are built before the companion object sets
     * `docsMaker`, so reading it from the constructor would find it unset. Deferring the lookup to
     * the first read also means `registerDocsMaker` must run before any entry's link is first
     * read. Once computed, the value stays cached for that entry, and a later registration does
     * not change it. If the maker throws, as the default does when `LOOKER_ENV` is "test", the
     * exception reaches the caller and nothing is cached. The next read therefore retries and can
     * succeed once a maker has been registered.
     */
    override val docsLink: String? by lazy {
        // An entry declared with a null short link always has a null `docsLink`, and the maker is
        // never called for it. The maker therefore only ever receives non-null short links.
        shortDocsLink?.let { docsMaker.makeDocUrl(it) }
    }

    /**
     * This is fixed at construction from the two flags. A userland error never needs a location,
     * and any other error needs one unless the entry passes
     * `explicitlyAllowedWithoutFileAndLineNumber = true`. For example,
     * GENERIC_ERROR_IN_USER_FILTER_EXPRESSION_SQL is allowed through `userland`, and
     * FIELD_CANNOT_BE_CALCULATED_DUE_TO_FANOUT is allowed through the explicit flag.
     * COUNT_IGNORES_SQL has neither, so it requires both file and line number. The explicit flag
     * is a plain constructor parameter that is not stored, so this property is the only place its
     * value survives.
     */
    override val allowedWithoutFileAndLineNumber = userland || explicitlyAllowedWithoutFileAndLineNumber

    /**
     * The count of `templateArg` matches in the message is taken once per entry when the enum is
     * built, and never changes afterwards. If `templateArg` matches the "(?)" marker the templates
     * use, UNKNOWN_VIEW_REF expects 5 arguments, ORDER_BY_FIELD_IS_MEASURE_IFF_FIELD_IS_MEASURE
     * expects 4, and UNKNOWN_KEYWORD expects 0. Adding or removing a marker in a template changes
     * this number, so every caller that supplies arguments for that entry must change with it.
     */
    override val argsExpected: Int = templateArg.findAll(messageTemplate).count()

    /**
     * The companion holds the one docs maker that every entry uses to turn its short link into a
     * full URL.
     */
    companion object {

        // This is held in the companion and shared by all entries. It is only read on an entry's
        // first `docsLink` access, never during enum construction.
        private var docsMaker: DocsMaker = object : DocsMaker {
            // This is the fallback used until `registerDocsMaker` is called. When `LOOKER_ENV` is
            // "test" it throws on every call, so any test that reads a `docsLink` fails unless it
            // has registered its own maker first. Any other value, including an unset variable
            // (`getenv` returns null), takes the else branch. That branch prefixes the short link
            // with a fixed docs base path, so "develop/unknown-view" becomes that base followed by
            // "/develop/unknown-view". The short link is inserted as-is, with no escaping or slash
            // handling.
            override fun makeDocUrl(shortDocUrl: String) = when (System.getenv("LOOKER_ENV")) {
                "test" -> throw AssertionError("Should not use default docs maker in looker app: should register a docs maker")
                else -> "https://docs.vendor.example/docs/r/$shortDocUrl"
            }
        }

        // This replaces the maker for every entry at once, and the last call wins. It only affects
        // entries whose `docsLink` has not yet been read. Entries already read keep the URL from
        // the maker that was in place at that moment, so register before any error is reported or
        // displayed.
        fun registerDocsMaker(docsMaker: DocsMaker) {
            // The assignment targets the companion's property, because the parameter has the same
            // name and would otherwise shadow it.
            this.docsMaker = docsMaker
        }
    }

    /**
     * A hook that turns a short docs path into a full URL. Entries call it at most once each, on
     * the first successful read of `docsLink`.
     */
    interface DocsMaker {
        /**
         * This receives the short link exactly as written in the entry, for example
         * "develop/unknown-view", and never null. It should return the complete URL, because the
         * result is cached and exposed unchanged as `docsLink`.
         */
        fun makeDocUrl(shortDocUrl: String): String
    }
}
