/*
 * Holds one DevTools target's id and frontend URL, ignoring any other JSON fields.
 */
package com.valdavio.render

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class DevtoolsSession(val id: String, val devtoolsFrontendUrl: String)
