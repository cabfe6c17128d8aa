package com.valdavio.search

import mu.KotlinLogging

internal val logger = KotlinLogging.logger("Search")

/**
 * Curated matches are boosted above the neutral factor 1, and n-gram matches below it.
 */
private const val CURATED_BOOST_FACTOR = 1.2

private const val NO_BOOST_FACTOR = 1

private const val NGRAM_BOOST_FACTOR = 0.8

private const val NO_USER_ID = -1
