/*
 * Flattens a download task event into a string-keyed map for JS code. Every map carries the
 * event's simple class name under type plus its task id. Each known event subtype then adds its
 * own fields on top. Subtypes are tested with instanceof in a fixed order. An event matching none
 * of them raises NoWhenBranchMatchedException.
 */
package dev.sollemex.plugin.js;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import task.FileEvent;
import task.UrlEvent;
import task.FailedEvent;
import task.MetadataEvent;
import task.ProgressEvent;
import task.StateEvent;
import task.TaskEvent;

/**
 * Convert a [TaskEvent] to a simple Map for JS consumption.
 */
public final class JsExtensionBridgeKt {
    public static final Map<String, Object> eventToMap(final TaskEvent event) {
        // type comes from the runtime class, so JS sees names such as ProgressEvent. Each branch
        // builds a new map with MapsKt.plus, where the added pairs win on any key clash.
        Map<String, Object> base = MapsKt.mapOf(new Pair[]{TuplesKt.to("type", event.getClass().getSimpleName()), TuplesKt.to("taskId", event.getTaskId())});
        if (event instanceof UrlEvent) {
            return MapsKt.plus(base, MapsKt.mapOf(TuplesKt.to("url", ((UrlEvent) event).getUrl().getUrl())));
        } else if (event instanceof StateEvent) {
            return MapsKt.plus(base, MapsKt.mapOf(TuplesKt.to("state", ((StateEvent) event).getState().name())));
        } else if (event instanceof ProgressEvent) {
            var progress = ((ProgressEvent) event).getProgress();
            long total = progress.getTotalBytes();
            long downloaded = progress.getDownloadedBytes();
            // percent is downloaded*100/total, computed in long and clamped to 0..100. For
            // example, 250 of 1000 bytes gives 25, and 1200 of 1000 gives 100. A zero or negative
            // total yields -1.
            int percent = total > 0 ? RangesKt.coerceIn((int) (downloaded * 100 / total), 0, 100) : -1;
            // percent is stored as a Long, matching the byte counts.
            return MapsKt.plus(base, MapsKt.mapOf(new Pair[]{TuplesKt.to("state", progress.getState().name()), TuplesKt.to("downloadedBytes", downloaded), TuplesKt.to("totalBytes", total), TuplesKt.to("speedBytesPerSec", progress.getSpeedBytesPerSec()), TuplesKt.to("activeConnections", progress.getActiveConnections()), TuplesKt.to("etaMillis", progress.getEtaMillis()), TuplesKt.to("percent", (long) percent), TuplesKt.to("error", progress.getError())}));
        } else if (event instanceof FileEvent) {
            // The file is reported as its absolute path string.
            return MapsKt.plus(base, MapsKt.mapOf(new Pair[]{TuplesKt.to("file", ((FileEvent) event).getFile().getAbsolutePath()), TuplesKt.to("totalBytes", ((FileEvent) event).getTotalBytes())}));
        } else if (event instanceof FailedEvent) {
            return MapsKt.plus(base, MapsKt.mapOf(TuplesKt.to("reason", ((FailedEvent) event).getReason())));
        } else if (event instanceof MetadataEvent) {
            return MapsKt.plus(base, MapsKt.mapOf(new Pair[]{TuplesKt.to("suggestedFileName", ((MetadataEvent) event).getSuggestedFileName()), TuplesKt.to("contentType", ((MetadataEvent) event).getContentType()), TuplesKt.to("etag", ((MetadataEvent) event).getEtag()), TuplesKt.to("lastModified", ((MetadataEvent) event).getLastModified()), TuplesKt.to("totalBytes", ((MetadataEvent) event).getTotalBytes()), TuplesKt.to("supportsRange", ((MetadataEvent) event).getSupportsRange()), TuplesKt.to("resolvedUrl", ((MetadataEvent) event).getResolvedUrl()), TuplesKt.to("probeMs", ((MetadataEvent) event).getProbeMs())}));
        } else {
            // Reached only when the event is none of the six subtypes above.
            throw new NoWhenBranchMatchedException();
        }
    }
}
