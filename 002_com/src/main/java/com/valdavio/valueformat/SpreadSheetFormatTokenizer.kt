/*
 * Splits a spreadsheet number-format string into its semicolon-separated sections and classifies
 * each section as general, number, elapsed, time or text. The public entry is tokenize, which runs
 * doTokenize on each section, then sortParts, and then joins the pieces back into one FormatPart
 * per section. doTokenize calls getFormatParts, a hand-written character scanner that emits typed
 * FormatPart pieces and throws on unknown characters, unterminated quotes and unterminated
 * brackets. It then checks each number, time and elapsed piece with the validate methods, which
 * throw a specific validation exception when a piece is rejected. All regexes are compiled once in
 * the object's fields and hold no per-call state.
 */
package com.valdavio.valueformat

import com.valdavio.valueformat.FormatType.*

/**
 * Very inelegant handwritten parser.
 */
internal object SpreadSheetFormatTokenizer {
    // Characters outside every special case of getFormatParts that are still accepted; each
    // becomes its own TEXT part, and any other unmatched character raises
    // UnrecognizedCharacterValidationException.
    private const val ALLOWED_CHARACTERS = ",.$-+/():!^&'~{}<>=\u20acacfijklopqrtuvwxzP"
    // Kept lower-case because both doTokenize and the 'G' branch compare it against lower-cased
    // input.
    private const val GENERAL_FORMAT = "general"
    private const val FORMAT_SEPARATOR: Char = ';'

    private val phone = "\\(###\\) ###\\\\?-####".toRegex()
    private val fraction = "# (\\?+)( ?)\\/( ?)(\\d+)".toRegex()
    private val decimal = "^#*0*\\.([0#]+)".toRegex()
    private val twoOrMoreZeros = "^00+$".toRegex()
    private val hashesAndQuestionMarks = "^[#?]+$".toRegex()
    private val hashesThenZeros = "^#+0+$".toRegex()
    // Matches the leading hashes before the first '0' or '.', so a replace with "$1" turns
    // "##0.00" into "0.00".
    private val captureZeroOrDotAfterHashes = "^#+([0.])".toRegex()
    private val hashCommaHashesComma = "^#,#*,".toRegex()
    private val backslashOrHyphen = "[\\-]".toRegex()
    private val captureZerosDotCaptureHashes = "^(0*)\\.(#*)$".toRegex()
    private val oneToThreeHashesCommaTwoHashesZeroOptionalDot = "^#{1,3},##0(\\.?)$".toRegex()
    private val thousandsFormatCaptureHashesAndZerosAfterDot = "^#,##0\\.([#0]*0)$".toRegex()
    private val hashSpaceFraction = "^# ([#0?]+)( ?)/( ?)([#0?]+)".toRegex()
    private val hashSpaceAndQuestionMark = "^[#0?]+$".toRegex()
    private val captureHashSpaceQuestionMarkDotCaptureHashSpaceQuestionMark = "^([#0?]+)\\.([#0]+)$".toRegex()
    private val zeroTenThousandFormatCaptureHashesAndZerosAfterDot = "^00,000\\.([#0]*0)$".toRegex()
    private val hashCommaHashesCommaHashZero = "^#,#*,#0".toRegex()
    private val captureZeroHashBackslashHyphenZeroHash = "^([0#]+)(\\\\?-([0#]+))+$".toRegex()
    private val captureHashZeroQuestionMarkSpaceSlashSpaceHashZeroQuestionMark = "^([#0?]+)( ?)/( ?)([#0?]+)".toRegex()
    private val dotZeroHashQuestionMark = "\\.[0#?]*$".toRegex()
    // Matches a whole bracket block holding only h, m or s letters, including the empty "[]";
    // validateElapsedFormat then decides which of these are allowed.
    private val elapsedTime = "\\[[HhMmSs]*]".toRegex()
    // Matched against the whole section, so it rejects "hh:mmm:ss" but not a lone "mmm".
    private val badMinuteFormat = "\\[?[Hh]+]?:m{3,}:\\[?[Ss]+]?".toRegex()
    // Group 1 captures the text after '$' up to the first '-' or bracket, so "[$abc-1]" yields
    // "abc".
    private val currencyBlock = "\\$([^-\\[\\]]*)".toRegex()

    // Produces one FormatPart per section, in input order, or throws on the first invalid section.
    @Throws(SpreadSheetFormatValidationException::class)
    fun tokenize(fullFormat: String): List<FormatPart> {
        val formatParts = mutableListOf<FormatPart>()
        // "0.00;[Red]-0.00" gives two sections, and an empty string gives one empty section, which
        // ends up as an empty TEXT part.
        val formats = fullFormat.split(FORMAT_SEPARATOR)
        if (formats.size > 4) {
            throw ExcessFormatSectionsValidationException(formats)
        }
        for (format in formats) {
            val partList = doTokenize(format)
            val sortedPartList = sortParts(partList)
            // The first matching type in this order wins, so a section holding both NUMBER and
            // TIME pieces is classed as NUMBER. Sections holding only text, currency, conditional
            // or other pieces become TEXT.
            val formatType = when {
                sortedPartList.any { it.type == FormatType.GENERAL } -> FormatType.GENERAL
                sortedPartList.any { it.type == FormatType.NUMBER } -> FormatType.NUMBER
                sortedPartList.any { it.type == FormatType.ELAPSED } -> FormatType.ELAPSED
                sortedPartList.any { it.type == FormatType.TIME } -> FormatType.TIME
                else -> FormatType.TEXT
            }
            // The rejoined string keeps conditional blocks first because it is built from the
            // sorted list.
            formatParts.add(
                FormatPart(
                    type = formatType,
                    format = sortedPartList.joinToString("") { it.format }
                )
            )
        }
        return formatParts
    }

    // Returns the raw typed pieces of one section and throws if any number, time or elapsed piece
    // fails validation.
    fun doTokenize(format: String): List<FormatPart> {
        val lowerCaseFormat = format.lowercase()
        // Matches "General" in any case only when it is the entire section; otherwise the
        // scanner's 'G' branch handles it.
        if (lowerCaseFormat == GENERAL_FORMAT) return listOf(FormatPart(FormatType.GENERAL, GENERAL_FORMAT))
        val formatParts = getFormatParts(format)
        formatParts.forEach {
            when (it.type) {
                FormatType.NUMBER -> validateNumberFormat(it.format)
                // The whole section is passed too, because the minute check needs the surrounding
                // hour and second tokens.
                FormatType.TIME -> validateTimeFormat(it.format, format)
                FormatType.ELAPSED -> validateElapsedFormat(it.format)
                else -> {}
            }
        }
        return formatParts
    }

    // Moves CONDITIONAL parts to the front and leaves everything else in place.
    fun sortParts(parts: List<FormatPart>): List<FormatPart> =
        if (parts.any { it.type == FormatType.CONDITIONAL }) {
            // Sorting by a Boolean puts false first, so conditionals lead. The sort is stable, so
            // "0.00[Red]" becomes "[Red]" then "0.00" with other relative orders unchanged.
            parts.sortedBy { it.type != FormatType.CONDITIONAL }
        } else {
            parts
        }

    // Scans one section left to right. Branches that end with continue have already moved i past
    // their run; all others rely on the i++ at the bottom of the loop.
    private fun getFormatParts(format: String): List<FormatPart> {
        val formatParts = mutableListOf<FormatPart>()
        // Stays true only when an opening quote finds no closing quote before the section ends.
        var inString = false
        var i = 0
        while (i < format.length) {
            when (val currentChar = format[i]) {
                ' ' -> formatParts.add(FormatPart(SPACE, " "))
                '*' -> {
                    // TODO: handle * repeating character
                }
                '@' -> formatParts.add(FormatPart(TEXT, currentChar.toString()))
                '_' -> {
                    // '_' takes the next character with it as a single TEXT part, and the i++
                    // below skips that character. At the end of the section it is kept alone.
                    val nextChar = if (i < format.length - 1) {
                        format.substring(i, i + 2)
                    } else {
                        currentChar.toString()
                    }
                    formatParts.add(FormatPart(TEXT, nextChar))
                    i++
                }
                '\\' -> {
                    // A trailing backslash stays alone. An escaped '(' or ')' is typed PAREN
                    // instead of TEXT.
                    val escapedChar = StringBuilder(currentChar.toString())
                    if (i < format.length - 1) escapedChar.append(format[i + 1])
                    escapedChar.toString().run {
                        formatParts.add(
                            FormatPart(
                                type = if (!last().equals('(') && !last().equals(')')) {
                                    TEXT
                                } else {
                                    PAREN
                                },
                                format = this
                            )
                        )
                    }
                    i++
                }
                '"' -> {
                    inString = true
                    val inQuotes = StringBuilder(currentChar.toString())
                    // Copies characters up to the closing quote, but not the quote itself, which
                    // is added only by the check below.
                    while (i < format.length - 1 && format[i + 1] != '"') {
                        i++
                        inQuotes.append(format[i])
                    }
                    // When the closing quote exists it ends the literal, so "\"ab\"" becomes one
                    // TEXT part including both quotes.
                    if (i < format.length - 1 && format[i + 1] == '"') {
                        inString = false
                        i++
                        inQuotes.append(format[i])
                    }
                    formatParts.add(FormatPart(TEXT, inQuotes.toString()))
                }
                '[' -> {
                    // Collects from '[' through the first ']' inclusive. The builder always holds
                    // at least '[', so last() below cannot fail.
                    val blockBuilder = StringBuilder()
                    while (i < format.length && format[i] != ']') {
                        blockBuilder.append(format[i])
                        i++
                    }
                    if (i < format.length && format[i] == ']') {
                        blockBuilder.append(format[i])
                    }
                    val block = blockBuilder.toString()
                    // For example, "[Red" reaches the end of the section without ']' and is
                    // rejected here.
                    if (blockBuilder.last() != ']') {
                        throw UnterminatedBlockValidationException(block)
                    }
                    when {
                        // "[h]" or "[mm]" becomes ELAPSED. Since the whole block must match,
                        // "[Red]" falls through to the later branches.
                        elapsedTime matches block -> {
                            formatParts.add(FormatPart(ELAPSED, block))
                        }
                        // Currency blocks are stored as a quoted literal of their symbol text, so
                        // they appear as text in the rejoined format.
                        block.contains('$') -> {
                            formatParts.add(
                                FormatPart(
                                    CURRENCY,
                                    "\"" + (currencyBlock
                                        .find(block)?.groupValues?.get(1)
                                        ?: "$") + "\""
                                ) // TODO: Give currency format
                            )
                        }
                        else -> {
                            // Any other bracket block, such as a colour or a condition like
                            // "[>100]", is kept verbatim for sortParts to move forward.
                            formatParts.add(FormatPart(CONDITIONAL, block))
                        }
                    }
                }
                // AM/PM markers
                'A', 'a' -> {
                    // Case-insensitive, so "a/p" is stored as "A/P". The continue skips the shared
                    // i++ because i already points past the marker.
                    if (i <= format.length - 3 && format.substring(i, i + 3).uppercase() == "A/P") {
                        formatParts.add(FormatPart(TIME, "A/P"))
                        i += 3
                        continue
                    }
                    if (i <= format.length - 5 && format.substring(i, i + 5).uppercase() == "AM/PM") {
                        formatParts.add(FormatPart(TIME, "AM/PM"))
                        i += 5
                        continue
                    }
                    formatParts.add(FormatPart(TIME, currentChar.toString()))
                }
                'G' -> {
                    val startIndex = i
                    while (i < format.length) {
                        // Only the first seven characters are compared with "general",
                        // case-insensitively. The loop then consumes everything to the end of the
                        // section, so nothing after a 'G' is tokenized separately.
                        if (i - startIndex < GENERAL_FORMAT.length && format[i].lowercaseChar() != GENERAL_FORMAT[i - startIndex]) {
                            throw UnrecognizedCharacterValidationException(
                                fullFormat = format,
                                char = format[i]
                            )
                        }
                        i++
                    }
                    formatParts.add(FormatPart(GENERAL, "General"))
                }
                // Paren
                '(', ')' -> {
                    formatParts.add(FormatPart(PAREN, currentChar.toString()))
                }
                '?' -> {
                    val questions = StringBuilder()
                    // Consumes the whole run, so "???" becomes one QUESTION part. QUESTION parts
                    // are not validated in doTokenize.
                    while (i < format.length && format[i] == currentChar) {
                        questions.append(format[i++])
                    }
                    formatParts.add(FormatPart(QUESTION, questions.toString()))
                    continue
                }

                // Number format
                '#', '0', '.' -> {
                    // Handle sequence of special characters [0#?.,E+-%]
                    val numberFormat = StringBuilder(currentChar.toString())
                    // Extends the run while the next character is one of the number symbols, so
                    // "#,##0.00%" is one NUMBER part and a space or letter ends it.
                    while (i < format.length - 1 && "0#?.,E+-%".contains(format[i + 1]) || currentChar == '\\' && format[i + 1] == '-' && i < format.length - 2 && "0#".contains(
                            format[i + 2]
                        )
                    ) {
                        i++
                        numberFormat.append(format[i])
                    }
                    formatParts.add(FormatPart(NUMBER, numberFormat.toString()))
                }
                '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                    val match = StringBuilder()
                    // A run of digits starting with 1–9, such as "12", becomes one DECIMAL part
                    // that doTokenize does not validate.
                    while (i < format.length && "0123456789".contains(format[i])) {
                        match.append(format[i++])
                    }
                    formatParts.add(FormatPart(DECIMAL, match.toString()))
                    continue
                }
                // Time (valid forms are h, hh, m, mm, s, ss). Longer sequences might still appear in a non-time context (preceded by a decimal point)
                'D', 'E', 'H', 'M', 'S', 'Y', 'd', 'e', 'g', 'h', 'm', 's', 'y' -> {
                    // TODO: parse dates here
                    val timeFormat = StringBuilder()
                    // Groups only identical letters, so "hh:mm" yields TIME "hh", TEXT ":" and
                    // TIME "mm".
                    while (i < format.length && format[i] == currentChar) {
                        timeFormat.append(format[i++])
                    }
                    formatParts.add(FormatPart(TIME, timeFormat.toString()))
                    continue
                }
                'B', 'b' -> {
                    // Only "B1" or "B2" produce a TIME part; a 'B' followed by anything else adds
                    // no part at all.
                    if (i < format.length - 1 && (format[i + 1] == '1' || format[i + 1] == '2')) {
                        formatParts.add(FormatPart(TIME, format.substring(i, i + 2)))
                        i++
                    }
                }

                else -> {
                    // Unrecognized characters abort the whole section with the section string and
                    // the offending character.
                    if (!ALLOWED_CHARACTERS.contains(currentChar)) {
                        throw UnrecognizedCharacterValidationException(fullFormat = format, char = currentChar)
                    }
                    formatParts.add(FormatPart(TEXT, currentChar.toString()))
                }
            }
            i++
        }
        // Checked after the loop because the quote branch can only detect a missing closing quote
        // at the end of the section.
        if (inString) {
            throw UnterminatedStringValidationException(format)
        }
        return formatParts
    }

    // Normalizes the piece step by step, recursing on reduced forms, and returns as soon as any
    // accepted pattern matches. The exception carries this call's argument, which in a recursive
    // call is already the reduced string.
    private fun validateNumberFormat(format: String) {
        var adjustedFormat = format
        // Trailing commas are stripped first, so "#,##0,," is checked as "#,##0".
        if (adjustedFormat.last() == ',') {
            validateNumberFormat(adjustedFormat.trimEnd(','))
            return
        }
        // Every '%' is removed, so "0.0%" is checked as "0.0".
        if (adjustedFormat.contains('%')) {
            validateNumberFormat(adjustedFormat.replace("%", ""))
            return
        }
        if (adjustedFormat.contains('E') || adjustedFormat.contains('e')) {
            // Scientific notation is accepted without further checks
            return
        }
        if (adjustedFormat.first() == '$') { // prepending dollar sign is used to force rounding
            validateNumberFormat(adjustedFormat.substring(1))
            return
        }

        // find only needs a match at the start, so "0.00" or ".##" is accepted by the decimal
        // pattern whatever follows.
        listOf(
            // Simple forms
            fraction,
            decimal
        ).forEach {
            if (it.find(adjustedFormat) != null) {
                return
            }
        }

        // These must match the whole string: "00", "#??" and "##00" are accepted here.
        listOf(
            twoOrMoreZeros,
            hashesAndQuestionMarks,
            hashesThenZeros
        ).forEach {
            if (it.matches(adjustedFormat)) {
                return
            }
        }

        // From here on adjustedFormat is the hash-stripped form, so "###,##0." would be tested as
        // is, while "##0.00" becomes "0.00".
        captureZeroOrDotAfterHashes.replace(adjustedFormat, "$1").run {
            adjustedFormat = this
            listOf(
                captureZerosDotCaptureHashes,
                oneToThreeHashesCommaTwoHashesZeroOptionalDot,
                thousandsFormatCaptureHashesAndZerosAfterDot
            ).forEach {
                if (it.find(this) != null) {
                    return
                }
            }
        }

        // Grouping with two commas is reduced by dropping the prefix up to the second comma:
        // "#,##,##0" becomes "##0", which then passes as hashes followed by zeros.
        if (hashCommaHashesCommaHashZero.find(adjustedFormat) != null) {
            validateNumberFormat(
                hashCommaHashesComma.replace(adjustedFormat, "")
            )
            return
        }

        // Digit groups joined by '-' are checked with the hyphens removed, so "000-00-0000"
        // becomes "000000000" and matches the two-or-more-zeros rule.
        if (captureZeroHashBackslashHyphenZeroHash.find(adjustedFormat) != null) {
            validateNumberFormat(
                backslashOrHyphen.replace(adjustedFormat, "")
            )
            return
        }

        if (phone.matches(adjustedFormat)) {
            return
        }

        captureHashZeroQuestionMarkSpaceSlashSpaceHashZeroQuestionMark.find(adjustedFormat)?.run {
            validateNumberFormat(value)
            return
        }

        // Final pattern checks, for example "0#0" (only '#', '0' and '?'), "#0.0#" (integer and
        // fraction groups) and "00,000.00".
        listOf(
            hashSpaceFraction,

            hashSpaceAndQuestionMark,

            captureHashSpaceQuestionMarkDotCaptureHashSpaceQuestionMark,

            zeroTenThousandFormatCaptureHashesAndZerosAfterDot
        ).forEach {
            if (it.find(adjustedFormat) != null) {
                return
            }
        }

        // Dedicated format-specific strings. It's hard to tell where the actual format matches up, so we have to just have an explicit list.
        listOf(
            "###,##0.00",
            "###,###",
            "##,###",
            "#,###",
            "###,###.00",
            "#,###.00",
            "#,##0.00",
            "###,##0.00",
            "#,##0.00",
            "###,###",
            "##,###",
            "#,###",
        ).forEach {
            if (adjustedFormat == it) {
                return
            }
        }

        // A piece that ends in a decimal tail is accepted when its integer part is. For
        // "##,##0.00" the recursion checks "##,##0", which matches the one-to-three-hashes
        // thousands rule. An empty integer part is accepted outright.
        if (dotZeroHashQuestionMark.find(adjustedFormat) != null) {
            adjustedFormat.run {
                val integerPart = substring(0, lastIndexOf("."))
                if (integerPart.isNotEmpty()) validateNumberFormat(integerPart)
                return
            }
        }
        // Reached only when no rule or reduction has accepted the piece.
        throw UnsupportedFormatValidationException(format)
    }

    // Only pieces whose first letter is lower-case h, m or s are checked. Upper-case and other
    // time letters such as "yyyy" pass unchecked.
    private fun validateTimeFormat(formatPart: String, format: String) {
        when {
            formatPart.first() == 'h' -> {
                if (!listOf("hh", "h").contains(formatPart.lowercase())) {
                    throw BadHourFormatValidationException(formatPart)
                }
            }
            formatPart.first() == 'm' -> {
                // A minute run fails only when the whole section has the bad hour, minute, second
                // shape, so "mmm yyyy" is still allowed.
                if (badMinuteFormat matches format) {
                    throw BadMinuteFormatValidationException(formatPart)
                }
            }
            formatPart.first() == 's' -> {
                if (!listOf("ss", "s").contains(formatPart.lowercase())) {
                    throw BadSecondFormatValidationException(formatPart)
                }
            }
        }
    }


    private fun validateElapsedFormat(format: String) {
        // Compared in lower case, so "[H]" passes, while "[hhh]", "[hm]" and "[]" are rejected.
        if (!listOf("[hh]", "[h]", "[mm]", "[m]", "[ss]", "[s]").contains(format.lowercase())) {
            throw BadAbsTimeFormatValidationException(format)
        }
    }
}
