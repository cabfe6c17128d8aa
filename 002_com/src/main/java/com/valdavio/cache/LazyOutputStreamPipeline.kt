/*
 * Chains stream-wrapping stages lazily: stages[0] is the outermost, and each layer, including
 * finalStage, is built only when the layer before it first writes.
 */
package com.valdavio.cache

import java.io.OutputStream

public fun BuildLazyOutputStreamPipeline(
    stages: List<(OutputStream) -> OutputStream>,
    finalStage: () -> OutputStream,
): OutputStream = if (stages.isEmpty()) {
    LazyOutputStream(finalStage)
} else {
    LazyOutputStream {
        stages[0](
            BuildLazyOutputStreamPipeline(
                stages.subList(1, stages.size),
                finalStage,
            ),
        )
    }
}
