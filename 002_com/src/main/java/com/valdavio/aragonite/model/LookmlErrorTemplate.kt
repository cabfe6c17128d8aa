package com.valdavio.aragonite.model

/**
 * Matches the literal three-character placeholder "(?)" in template text.
 */
val templateArg: Regex = Regex("""\(\?\)""")
