/*
 * Builds an insertion-ordered map describing a benchmark run. It includes labels from system
 * properties, process and JVM facts, selected launch arguments, garbage collector names and the
 * current config's candidate fix flags. Because LinkedHashMap is used, the keys come out in the
 * order they are put.
 */
package org.dorvabex.smooth_fix.benchmark;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvabex.smooth_fix.config.SmoothFixConfig;
import org.dorvabex.smooth_fix.performance.SortilegeResourceAudit;

public final class BenchmarkSession {
    private BenchmarkSession() {}

    private static String property(String key, String fallback) {
        String value = System.getProperty(key, fallback);
        // A value is kept only if it is 1 to 96 letters, digits, underscores, dots or hyphens; for
        // example "run 1" contains a space and falls back.
        return value.matches("[A-Za-z0-9_.-]{1,96}") ? value : fallback;
    }

    public static Map<String, Object> snapshot() {
        var runtime = ManagementFactory.getRuntimeMXBean();
        var config = SmoothFixConfig.get();
        var out = new LinkedHashMap<String, Object>();
        out.put("sessionId", property("smoothfix.benchmark.sessionId", "unspecified"));
        out.put("condition", property("smoothfix.benchmark.condition", "unspecified"));
        out.put("optimization", property("smoothfix.benchmark.optimization", "none"));
        out.put("pid", ProcessHandle.current().pid());
        out.put("jvmStartEpochMillis", runtime.getStartTime());
        out.put("javaVersion", System.getProperty("java.version"));
        out.put("maximumHeapBytes", Runtime.getRuntime().maxMemory());
        // Since && binds tighter than ||, the exclusions apply only to -XX: arguments, and -Xmx
        // and -Xms are always kept.
        out.put("jvmMemoryAndGcArguments", runtime.getInputArguments().stream()
            .filter(v -> v.startsWith("-Xmx") || v.startsWith("-Xms") || v.startsWith("-XX:")
                && !v.contains("StartFlightRecording") && !v.contains("ErrorFile") && !v.contains("HeapDumpPath")).toList());
        // Recorded as a flag because the filter above drops the recording argument itself.
        out.put("jfrConfiguredAtLaunch", runtime.getInputArguments().stream().anyMatch(v -> v.startsWith("-XX:StartFlightRecording")));
        out.put("stackSampling", config.benchmarkStackSampling);
        out.put("gcCollectors", ManagementFactory.getGarbageCollectorMXBeans().stream().map(v -> v.getName()).toList());
        // Map.of fixes no iteration order, so these four flags may come out in any order.
        out.put("candidateFlags", Map.of(
            "betterCavesNoiseAllocationFix", config.betterCavesNoiseAllocationFix,
            "kiltRenderContextAllocationFix", config.kiltRenderContextAllocationFix,
            "immutableModelVariantCache", config.immutableModelVariantCache,
            "sortilegeReloadStreamClosureFix", SortilegeResourceAudit.requested(config.sortilegeReloadStreamClosureFix)));
        return out;
    }
}
