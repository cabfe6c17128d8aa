/*
 * Plain mutable holder of index-building statistics: a rate, a batch count and warning messages.
 */
package com.valdavio.stereo;

import java.util.ArrayList;
import java.util.List;

public class IndexMetrics {
    public double docsIndexedPerSecond;
    public int maxParallelBatches = 0;
    public List<String> indexConstructionWarnings = new ArrayList<>();
}
