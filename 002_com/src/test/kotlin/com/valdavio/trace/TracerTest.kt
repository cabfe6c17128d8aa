package com.valdavio.trace

import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.MDC
import zipkin2.Span

class TracerTest {
    private val traceId = "463ac35c9f6413ad48485a3953bb6124"
    private val parentId = "a2fb4a1d1a96d312"

    @Test
    fun `span joins the trace from B3 headers, is recorded and injected`() {
        val spans = mutableListOf<Span>()
        val tracer = Tracer.createTestTracer(spans)
        val headers = mapOf("x-b3-traceid" to traceId, "x-b3-spanid" to parentId, "x-b3-sampled" to "1", "other" to null)

        val span = tracer.extractFromHeaders(headers).name("child").start()
        val out = mutableMapOf<String, String>()
        tracer.injectIntoHeaders(span, out)
        span.finish()

        assertEquals(traceId, out["X-B3-TraceId"])
        assertEquals(span.context().spanIdString(), out["X-B3-SpanId"])
        assertEquals(parentId, out["X-B3-ParentSpanId"])
        val recorded = spans.single()
        assertEquals(listOf(traceId, parentId, "child"), listOf(recorded.traceId(), recorded.parentId(), recorded.name()))
    }

    @Test
    fun `proxied span is reported with its ids and times`() {
        val spans = mutableListOf<Span>()
        val spanHash = mapOf("traceId" to traceId, "parentSpanId" to parentId, "spanId" to "b7ad6b7169203331", "name" to "render")

        Tracer.createTestTracer(spans).reportProxiedSpan(spanHash, 1_000_000L, 1_250_000L)

        val s = spans.single()
        assertEquals(listOf(traceId, parentId, "b7ad6b7169203331", "render"), listOf(s.traceId(), s.parentId(), s.id(), s.name()))
        assertEquals(listOf(1_000_000L, 250_000L), listOf(s.timestampAsLong(), s.durationAsLong()))
    }

    @Test
    fun `tracer from service-account credentials samples and puts the trace id in the MDC`() {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(key.encoded) + "\\n-----END PRIVATE KEY-----\\n"
        val json = """{"type": "service_account", "project_id": "p1", "private_key_id": "k1", "private_key": "$pem",
            "client_email": "svc@p1.iam.gserviceaccount.com", "client_id": "1"}"""
        val credentials = Tracer.createServiceAccountCredentialsFromJson(json.byteInputStream())
        val tracer = Tracer.createTracer("tracer-test", credentials, 1.0f)

        val span = tracer.tracer.nextSpan()
        tracer.tracer.withSpanInScope(span).use {
            assertEquals(span.context().traceIdString(), MDC.get("traceId"))
        }
        assertTrue(span.context().sampled())
        assertNull(MDC.get("traceId"))
    }
}
