/*
 * Wraps a Brave Tracing built by one of three factories: a no-op tracer that never samples, a test
 * tracer that collects reported spans into the caller's list, or a tracer that samples at a given
 * rate and sends spans asynchronously to Stackdriver with service-account credentials. Instance
 * methods give the current span and switch no-op mode. They also move trace context in and out of
 * string header maps and report spans recorded elsewhere from their hex ids and timestamps.
 */
package com.valdavio.trace;

import brave.Tracing;
import brave.context.slf4j.MDCScopeDecorator;
import brave.internal.HexCodec;
import brave.propagation.ThreadLocalCurrentTraceContext;
import brave.propagation.TraceContext;
import brave.sampler.Sampler;
import brave.sampler.SamplerFunction;

import com.google.auth.oauth2.ServiceAccountCredentials;

import io.grpc.CallOptions;
import io.grpc.auth.MoreCallCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Reporter;
import zipkin2.reporter.Sender;
import zipkin2.reporter.stackdriver.StackdriverEncoder;
import zipkin2.reporter.stackdriver.StackdriverSender;

public final class Tracer {
  private final Tracing tracing;

  private Tracer(Tracing tracing) {
    this.tracing = tracing;
  }

  public static ServiceAccountCredentials createServiceAccountCredentialsFromJson(InputStream stream) {
    try {
      return ServiceAccountCredentials.fromStream(stream);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The NEVER_SAMPLE sampler and the no-op flag both suppress recording, so after enable() spans
   * still go unsampled.
   */
  public static Tracer createDummyTracer(String service) {
    Tracing tracing = Tracing.newBuilder()
      .localServiceName(service)
      .sampler(Sampler.NEVER_SAMPLE)
      .spanReporter(Reporter.NOOP)
      .supportsJoin(false)
      .traceId128Bit(true)
      .build();
    tracing.setNoop(true);
    return new Tracer(tracing);
  }

  public static Tracer createTestTracer(List<Span> spans) {
    return new Tracer(
      Tracing.newBuilder()
        .localServiceName("test")
        .sampler(Sampler.ALWAYS_SAMPLE)
        .spanReporter(span -> {
          // Spans may be reported from several threads, so each add locks on the caller's list.
          synchronized (spans) {
            spans.add(span);
          }
        })
        .supportsJoin(false)
        .traceId128Bit(true)
        .build()
    );
  }

  public static Tracer createTracer(
    String service,
    ServiceAccountCredentials credentials,
    float sampleRate
  ) {
    Sender sender = StackdriverSender.newBuilder()
      .projectId(credentials.getProjectId())
      .callOptions(
        CallOptions.DEFAULT.withCallCredentials(MoreCallCredentials.from(credentials))
      ).build();
    Reporter<Span> reporter = AsyncReporter.builder(sender).build(StackdriverEncoder.V2);
    // The rate is a fraction of traces, so 0.1 keeps about one trace in ten.
    Sampler sampler = Sampler.create(sampleRate);
    // The MDC scope decorator puts the current trace ids into the SLF4J MDC, so log lines carry
    // them.
    return new Tracer(
      Tracing.newBuilder()
        .localServiceName(service)
        .sampler(sampler)
        .spanReporter(reporter)
        .supportsJoin(false)
        .traceId128Bit(true)
        .currentTraceContext(
          ThreadLocalCurrentTraceContext.newBuilder()
            .addScopeDecorator(MDCScopeDecorator.get())
            .build()
        ).build()
    );
  }

  public static <T> SamplerFunction<T> alwaysSample() {
    return new SamplerFunction<T>() {
      @Override
      public Boolean trySample(T arg) {
        return true;
      }

      @Override
      public String toString() {
        return "AlwaysSample";
      }
    };
  }

  @Nullable
  public brave.Span currentSpan() {
    return tracing.tracer().currentSpan();
  }

  public brave.Tracer getTracer() {
    return tracing.tracer();
  }

  /**
   * The current span must exist, because currentSpan() returns null when no span is in scope.
   */
  public long timestamp() {
    return tracing.clock(currentSpan().context()).currentTimeMicroseconds();
  }

  public void enable() {
    tracing.setNoop(false);
  }

  public void disable() {
    tracing.setNoop(true);
  }

  /**
   * Keys are uppercased on both sides so lookup ignores case, and 'x-b3-traceid' matches the key
   * 'X-B3-TraceId'. Two keys that differ only in case make toMap throw IllegalStateException.
   * nextSpan gives a child of the extracted context, or starts a new trace.
   */
  public brave.Span extractFromHeaders(Map<String, String> headers) {
    headers = headers.entrySet().stream()
      .filter(e -> e.getValue() != null) // drop headers without a value
      .collect(Collectors.toMap(entry -> entry.getKey().toUpperCase(), Map.Entry::getValue));
    final TraceContext.Extractor<Map<String, String>> extractor =
      tracing.propagation().extractor((carrier, key) -> carrier.get(key.toUpperCase()));
    return getTracer().nextSpan(extractor.extract(headers));
  }

  /**
   * Map::put writes into the caller's map, so that map must be mutable.
   */
  public void injectIntoHeaders(brave.Span span, Map<String, String> headers) {
    final TraceContext.Injector<Map<String, String>> injector =
      tracing.propagation().injector(Map::put);
    injector.inject(span.context(), headers);
  }

  /**
   * Report a proxied span given a map of its span properties to the configured zipkin spanReporter
   *
   * @param spanHash A SpanHash
   * @return the span as actually reported
   */
  public brave.Span reportProxiedSpan(Map<String, String> spanHash, long startTime, long endTime) {
    // The 32-digit traceId is split: digits 0–15 give the high 64 bits and digits 16–31 the low 64
    // bits. For '0123456789abcdef' followed by 'fedcba9876543210', high is 0x0123456789abcdef and
    // low is 0xfedcba9876543210. The parent and span ids are read as 16 digits from index 0.
    // Sampled is forced true so the span is reported.
    TraceContext context = TraceContext.newBuilder()
      .traceId(HexCodec.lowerHexToUnsignedLong(spanHash.get("traceId"), 16))
      .traceIdHigh(HexCodec.lowerHexToUnsignedLong(spanHash.get("traceId"), 0))
      .parentId(HexCodec.lowerHexToUnsignedLong(spanHash.get("parentSpanId"), 0))
      .spanId(HexCodec.lowerHexToUnsignedLong(spanHash.get("spanId"), 0))
      .sampled(true)
      .build();
    // Starting and finishing with the caller's timestamps hands the span to the configured
    // reporter with those times.
    brave.Span span = tracing.tracer().toSpan(context);
    span.name(spanHash.get("name"));
    span.start(startTime);
    span.finish(endTime);
    return span;
  }
}
