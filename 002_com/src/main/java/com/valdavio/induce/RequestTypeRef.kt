/*
 * Captures the generic Request type so Jackson can deserialize into it.
 */
package com.valdavio.induce

import com.fasterxml.jackson.core.type.TypeReference

class RequestTypeRef : TypeReference<ModelInducer.Request>()
