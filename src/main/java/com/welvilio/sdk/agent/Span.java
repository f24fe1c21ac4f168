/*
 * Records a timed, tree-shaped trace span on Android and hands the finished root's data to the
 * span collector. A root span starts its clock and notifies EventTracker when constructed.
 * startChild builds children that share the root, take their start offsets from their parent, and
 * are capped in depth, fan-out and total count. Data, metric and tag setters fill the shared
 * SpanEventInfoBean and keep each list in step with its key map. Every public setter and remover
 * is ignored once the span is finished. Finishing a root closes the whole subtree, fills durations
 * and statuses, and reports it, while finishing a child only closes that child's subtree.
 */
package com.welvilio.sdk.agent;

import android.os.SystemClock;
import android.text.TextUtils;

import com.welvilio.sdk.agent.business.entity.SpanEventInfoBean;
import com.welvilio.sdk.collect.SpanCollector;
import com.welvilio.sdk.engine.AgentConfig;
import com.welvilio.sdk.engine.AgentEngine;
import com.welvilio.sdk.logging.Logger;
import com.welvilio.sdk.logging.SdkLogger;
import com.welvilio.sdk.time.TimeProvider;
import com.welvilio.sdk.trace.EventTracker;
import com.welvilio.sdk.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Span {

    /**
     * Marker status that finishTree replaces with SPAN_STATUS_OK; any other value in
     * eventInfo.status is kept at finish.
     */
    private static final int STATUS_UNSET = -1;

    /**
     * 最大点个数
     */
    private static final int MAX_ENTRY_COUNT = 64;
    /**
     * Compared with the root's spanCount, which counts only spans created under the root and not
     * the root itself, so a tree holds at most 200 children besides its root.
     */
    private static final int MAX_TOTAL_SPANS = 200;
    /**
     * Cap on the direct children of one span, checked against the size of the children list.
     */
    private static final int MAX_CHILD_COUNT = 50;
    /**
     * The root is level 0 and startChild refuses once level reaches 10, so the deepest span sits
     * at level 10.
     */
    private static final int MAX_LEVEL = 10;
    /**
     * Names and types longer than this are cut to this length, while a unit longer than this is
     * replaced by an empty string.
     */
    private static final int MAX_SHORT_TEXT_LENGTH = 256;
    /**
     * Data and tag values are cut to this many characters, but setStatusCode rejects a longer code
     * outright.
     */
    private static final int MAX_VALUE_LENGTH = 7 * 1000;
    /**
     * Only the remove methods check this; the setters rely on TextUtil.isValidKey for key
     * validation.
     */
    private static final int MAX_KEY_LENGTH = 200;

    private static final Logger logger = SdkLogger.getLogger();
    /**
     * True for spans built by startChild; such spans neither notify EventTracker nor report
     * themselves when finished.
     */
    private boolean child = false;
    /**
     * Start instant in microsecond units, taken as elapsedRealtime milliseconds times 1000; set in
     * the constructor for roots and by startChild for children.
     */
    private long startMicros;
    /**
     * Once finishTree sets this, every public setter and remover returns early and startChild
     * returns null.
     */
    private boolean finished = false;
    /**
     * Live child spans, mirrored in eventInfo.subSpan; finishTree empties and nulls this list,
     * while subSpan keeps the children's data for the report.
     */
    private List<Span> children = new ArrayList<>();
    /**
     * A root holds itself here; a child holds the root of its tree, whose counter it increments.
     */
    final private Span rootSpan;
    private int level = 0;
    /**
     * Only the root's counter is read, by startChild, to enforce MAX_TOTAL_SPANS.
     */
    private final AtomicInteger spanCount = new AtomicInteger(0);

    /**
     * 存放 span 数据和埋点值
     */
    private final SpanEventInfoBean eventInfo = new SpanEventInfoBean();

    /**
     * Builds a root span.
     */
    Span(String name, String type) {
        this(name, type, false, null);
    }

    Span(String name, String type, boolean child, Span rootSpan) {
        eventInfo.name = name;
        eventInfo.type = type;
        eventInfo.isCustom = true;
        //使用 eventInfo 的 hashCode 生成UUID
        eventInfo.uuid = UUID.nameUUIDFromBytes(String.valueOf(eventInfo.hashCode()).getBytes()).toString();
        this.child = child;
        // A child registers with the root's counter at construction, so it counts toward the limit
        // even if it is never finished.
        if (rootSpan != null) {
            this.rootSpan = rootSpan;
            this.rootSpan.spanCount.incrementAndGet();
        } else {
            this.rootSpan = this;
        }
        // Only roots start timing here; for a child, startChild sets startMicros, startTime and
        // level right after construction. A root's startTime is 0 because children's startTime
        // values are offsets from it.
        if (!child) {
            eventInfo.spanStartTime = TimeProvider.getCurrentTime();
            eventInfo.startTime = 0;
            startMicros = SystemClock.elapsedRealtime() * 1000;
            level = 0;
            EventTracker.getInstance().onStart(eventInfo.uuid, 17, "span");
        }
    }

    /**
     * Marks the span and every descendant finished, depth first, each under its own lock. Duration
     * is filled from the elapsed clock unless setDuration supplied one, and a status still at
     * STATUS_UNSET becomes OK. Each child is detached after it is finished and the list is then
     * nulled; this is sound only because every method checks finished before touching children.
     */
    private synchronized void finishTree(Span span, boolean finish) {
        // A finished span's subtree was already closed, so it is skipped, which also stops a
        // second finish from overwriting durations.
        if (span == null || span.finished) {
            return;
        }
        span.finished = finish;

        if (span.eventInfo != null) {
            if (!span.eventInfo.durationSetUp) {
                // Example: a span started at elapsed 5,000 ms has startMicros 5,000,000; finished
                // at 5,250 ms it gets 5,250,000 − 5,000,000 = 250,000.
                span.eventInfo.duration = SystemClock.elapsedRealtime() * 1000 - span.startMicros;
            }

            if (span.eventInfo.status == STATUS_UNSET) {
                span.eventInfo.status = SpanStatus.SPAN_STATUS_OK.getValue();
            }
        }
        if (span.children != null && !span.children.isEmpty()) {
            Iterator<Span> iterator = span.children.iterator();
            while (iterator.hasNext()) {
                Span childSpan = iterator.next();
                // The child's lock is taken as well, so its own synchronized setters cannot run
                // while it is being closed.
                synchronized (childSpan) {
                    finishTree(childSpan, finish);
                }
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                iterator.remove();
            }
            span.children = null;
        }

    }


    /**
     * Finishing a child closes only that child and its descendants; their data reaches the
     * collector only when the root finishes, through the root's subSpan list.
     */
    public synchronized void finish() {
        if (finished) {
            return;
        }

        // Only roots pair the constructor's EventTracker start with an end call here.
        if (!child) {
            EventTracker.getInstance().onEnd(eventInfo.uuid, 17, "span");
        }
        finishTree(this, true);
        if (!child) {
            // Reporting comes after finishTree so the report carries every filled duration and
            // status.
            reportSpan();
        }
    }

    /**
     * Works like finish, but writes the given status first so finishTree does not turn it into OK;
     * a null status leaves the span open and unchanged.
     */
    public synchronized void finish(SpanStatus status) {
        if (eventInfo == null || finished) {
            return;
        }
        if (status != null) {
            eventInfo.status = status.getValue();
        } else {
            return;
        }
        if (!child) {
            EventTracker.getInstance().onEnd(eventInfo.uuid, 17, "span");
        }
        finishTree(this, true);
        if (!child) {
            reportSpan();
        }
    }

    /**
     * Removes by key from both dataMap and the dataInfo list; empty, overlong or unknown keys are
     * ignored.
     */
    public synchronized void removeData(String key) {
        if (finished) {
            return;
        }
        if (TextUtils.isEmpty(key) || key.length() > MAX_KEY_LENGTH) {
            return;
        }
        try {

            if (eventInfo == null || eventInfo.dataInfo == null) {
                return;
            }
            if (eventInfo.dataMap.isEmpty() || !eventInfo.dataMap.containsKey(key)) {
                return;
            }
            SpanEventInfoBean.DataInfo dataInfo = eventInfo.dataMap.get(key);
            eventInfo.dataInfo.remove(dataInfo);
            // Nulling an emptied list means no empty list is left in the bean; setData creates a
            // new one when needed.
            if (eventInfo.dataInfo.isEmpty()) {
                eventInfo.dataInfo = null;
            }
            eventInfo.dataMap.remove(key);
        } catch (Exception e) {
            logger.error("span removeData error", e);
        }
    }

    /**
     * Same pattern as removeData, applied to metricMap and metricInfo.
     */
    public synchronized void removeMetric(String key) {
        if (finished) {
            return;
        }
        if (TextUtils.isEmpty(key) || key.length() > MAX_KEY_LENGTH) {
            return;
        }
        try {
            if (eventInfo == null || eventInfo.metricInfo == null) {
                return;
            }
            if (eventInfo.metricMap.isEmpty() || !eventInfo.metricMap.containsKey(key)) {
                return;
            }
            SpanEventInfoBean.MetricInfo metricInfo = eventInfo.metricMap.get(key);
            eventInfo.metricInfo.remove(metricInfo);
            if (eventInfo.metricInfo.isEmpty()) {
                eventInfo.metricInfo = null;
            }
            eventInfo.metricMap.remove(key);
        } catch (Exception e) {
            logger.error("span removeMetric error", e);
        }
    }

    /**
     * Same pattern as removeData, applied to tagMap and tagInfo.
     */
    public synchronized void removeTag(String key) {
        if (finished) {
            return;
        }
        if (TextUtils.isEmpty(key) || key.length() > MAX_KEY_LENGTH) {
            return;
        }

        try {
            if (eventInfo == null || eventInfo.tagInfo == null) {
                return;
            }
            if (eventInfo.tagMap.isEmpty() || !eventInfo.tagMap.containsKey(key)) {
                return;
            }
            SpanEventInfoBean.TagInfo tagInfo = eventInfo.tagMap.get(key);
            eventInfo.tagInfo.remove(tagInfo);
            if (eventInfo.tagInfo.isEmpty()) {
                eventInfo.tagInfo = null;
            }
            eventInfo.tagMap.remove(key);
        } catch (Exception e) {
            logger.error("span removeTag error", e);
        }
    }

    /**
     * Empty keys or values, keys rejected by TextUtil.isValidKey, and blank keys are dropped
     * silently.
     */
    public synchronized void setData(String key, String value) {
        if (finished) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        if (!TextUtil.isValidKey(key)) {
            return;
        }

        if (TextUtils.isEmpty(key.trim())) {
            return;
        }

        // Example: an 8,000-character value is stored as its first 7,000 characters.
        if (value.length() > MAX_VALUE_LENGTH) value = value.substring(0, MAX_VALUE_LENGTH);
        try {
            if (eventInfo == null) return;
            if (eventInfo.dataInfo == null) {
                eventInfo.dataInfo = new ArrayList<>();
            }
            // The limit is checked before any replacement, so once 64 entries exist even
            // overwriting an existing key is refused.
            if (eventInfo.dataInfo.size() >= MAX_ENTRY_COUNT) {
                logger.warn("span setData set value length out 64!");
                return;
            }
            // An existing key's old entry leaves the list and the new one is appended, so an
            // overwritten key moves to the end while the map keeps one entry per key.
            if (eventInfo.dataMap.containsKey(key)) {
                eventInfo.dataInfo.remove(eventInfo.dataMap.get(key));
            }
            SpanEventInfoBean.DataInfo dataInfo = new SpanEventInfoBean.DataInfo(key, value);
            eventInfo.dataMap.put(key, dataInfo);
            eventInfo.dataInfo.add(dataInfo);
        } catch (Exception e) {
            logger.error("span setData error", e);
        }
    }


    /**
     * A duration set here is kept at finish instead of the measured one, and the value is stored
     * without any unit conversion.
     */
    public synchronized void setDuration(long duration) {
        if (finished) {
            return;
        }

        if (eventInfo == null) {
            return;
        }
        eventInfo.duration = duration;
        eventInfo.durationSetUp = true;
    }

    /**
     * Stores the metric with an empty unit.
     */
    public synchronized void setMetric(String key, long value) {
        if (finished) {
            return;
        }
        setMetric(key, value, "");
    }

    /**
     * A null unit becomes an empty unit string.
     */
    public synchronized void setMetric(String key, long value, SpanMetricUnit unit) {
        if (finished) {
            return;
        }

        if (unit == null) {
            setMetric(key, value, "");
        } else {
            setMetric(key, value, unit.getValue());
        }
    }

    public synchronized void setMetric(String key, long value, String unit) {
        if (finished) {
            return;
        }
        if (TextUtils.isEmpty(key))
            return;

        if (!TextUtil.isValidKey(key)) {
            return;
        }

        if (TextUtils.isEmpty(key.trim())) {
            return;
        }
        String unitStr;
        // An invalid, blank or overlong unit is replaced by an empty string instead of rejecting
        // the metric.
        if (unit == null || TextUtils.isEmpty(unit.trim())) {
            unitStr = "";
        } else {
            unitStr = unit;
            if (!TextUtil.isValidName(unit)) {
                unitStr = "";
            }
        }

        if (unitStr.length() > MAX_SHORT_TEXT_LENGTH) unitStr = "";
        try {
            if (eventInfo == null) return;
            if (eventInfo.metricInfo == null) {
                eventInfo.metricInfo = new ArrayList<>();
            }
            // As in setData, a full list blocks overwrites as well as new keys.
            if (eventInfo.metricInfo.size() >= MAX_ENTRY_COUNT) {
                logger.warn("span setMetric set value length out 64!");
                return;
            }
            if (eventInfo.metricMap.containsKey(key)) {
                eventInfo.metricInfo.remove(eventInfo.metricMap.get(key));
            }
            SpanEventInfoBean.MetricInfo metricInfo = new SpanEventInfoBean.MetricInfo(key, value, unitStr);
            eventInfo.metricMap.put(key, metricInfo);
            eventInfo.metricInfo.add(metricInfo);
        } catch (Exception e) {
            logger.error("span setMetric error", e);
        }
    }


    /**
     * A null status is ignored; the value set here survives finish unless finish(SpanStatus)
     * replaces it.
     */
    public synchronized void setStatus(SpanStatus status) {
        if (finished) {
            return;
        }

        if (eventInfo != null && status != null) {
            eventInfo.status = status.getValue();
        }
    }

    public synchronized void setStatusCode(String code) {
        if (finished) {
            return;
        }

        if (eventInfo == null)
            return;
        // Empty codes and codes longer than MAX_VALUE_LENGTH are rejected, not truncated.
        if (TextUtils.isEmpty(code) || code.length() > MAX_VALUE_LENGTH) {
            return;
        }
        eventInfo.statusCode = code;
    }

    /**
     * Follows setData's rules, storing into tagMap and tagInfo.
     */
    public synchronized void setTag(String key, String value) {
        if (finished) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        if (!TextUtil.isValidKey(key)) {
            return;
        }
        if (TextUtils.isEmpty(key.trim())) {
            return;
        }
        if (value.length() > MAX_VALUE_LENGTH) value = value.substring(0, MAX_VALUE_LENGTH);
        try {
            if (eventInfo == null) return;
            if (eventInfo.tagInfo == null) {
                eventInfo.tagInfo = new ArrayList<>();
            }
            if (eventInfo.tagInfo.size() >= MAX_ENTRY_COUNT) {
                logger.warn("span setTag set value length out 64!");
                return;
            }
            if (eventInfo.tagMap.containsKey(key)) {
                eventInfo.tagInfo.remove(eventInfo.tagMap.get(key));
            }
            SpanEventInfoBean.TagInfo tagInfo = new SpanEventInfoBean.TagInfo(key, value);
            eventInfo.tagMap.put(key, tagInfo);

            eventInfo.tagInfo.add(tagInfo);
        } catch (Exception e) {
            logger.error("span setTag error", e);
        }
    }

    /**
     * Returns null instead of a span whenever a check fails, so callers must test the result.
     */
    public synchronized Span startChild(String name, String type) {
        if (finished) {
            return null;
        }

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
            return null;
        }

        if (!TextUtil.isValidName(type) || !TextUtil.isValidName(name)) {
            return null;
        }

        if (TextUtils.isEmpty(type.trim()) || TextUtils.isEmpty(name.trim())) {
            return null;
        }

        // Names and types are validated before truncation, so the length cap only shortens strings
        // that were already accepted.
        if (name.length() > MAX_SHORT_TEXT_LENGTH) name = name.substring(0, MAX_SHORT_TEXT_LENGTH);
        if (type.length() > MAX_SHORT_TEXT_LENGTH) type = type.substring(0, MAX_SHORT_TEXT_LENGTH);
        // The limits are checked in order: depth, then direct children, then the tree total; the
        // first one hit decides the log line.
        if (level >= MAX_LEVEL) {
            logger.info("this span level out 10 limit,return null");
            return null;
        }

        if (children.size() >= MAX_CHILD_COUNT) {
            logger.info("this span child number out 50 limit,return null");
            return null;
        }

        if (rootSpan.spanCount.get() >= MAX_TOTAL_SPANS) {
            logger.info("sum span number out 200 limit,return null");
            return null;
        }

        if (eventInfo.subSpan == null) {
            eventInfo.subSpan = new ArrayList<>();
        }

        // Constructing the child already increments the root's counter, before the child is linked
        // into this span.
        final Span span = new Span(name, type, true, rootSpan);
        // The child's bean goes into subSpan so it reaches the collector with the root, and the
        // Span goes into children so finishTree can close it.
        eventInfo.subSpan.add(span.eventInfo);
        children.add(span);
        long startMicros = SystemClock.elapsedRealtime() * 1000;
        span.startMicros = startMicros;

        // Offsets chain from the root. Example: a root started at 1,000 ms has startMicros
        // 1,000,000 and startTime 0; a child started at 1,040 ms gets 0 + 40,000 = 40,000; its own
        // child at 1,050 ms gets 40,000 + 10,000 = 50,000.
        span.eventInfo.startTime = this.eventInfo.startTime + (startMicros - this.startMicros);
        span.level = level + 1;
        return span;
    }

    /**
     * Hands the root's bean, with its nested subSpan beans, to the collector; nothing is sent when
     * the agent is disabled or no collector exists.
     */
    private synchronized void reportSpan() {
        if (eventInfo == null) return;
        if (!AgentConfig.getInstance().isEnabled()) return;

        SpanCollector reportCenter = AgentEngine.getInstance().getSpanCollector();
        if (reportCenter != null) {
            reportCenter.collect(eventInfo);
        }
    }

    /**
     * span 状态
     */
    public enum SpanStatus {
        /**
         * span 状态
         */
        SPAN_STATUS_UNKNOWN(0), SPAN_STATUS_OK(1), SPAN_STATUS_ERROR(2),;

        /**
         * Integer stored in eventInfo.status; the STATUS_UNSET marker, -1, lies outside these
         * values.
         */
        private final int value;

        SpanStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * metric 计量单位
     */
    public enum SpanMetricUnit {

        /**
         * span metric 计量单位
         */
        Bit("b"), Byte("B"), Kilobytes("KB"), Megabytes("MB"),

        // eg:1000 Millisecond = 1 Second
        Millisecond("ms"), Second("s"), Minute("m"), Hour("h"), Day("d"),

        //eg:1000 bps = 1000bit/s (1Kbps)
        Bitps("b/s"), Byteps("B/s"), KBps("KB/s"), MBps("MB/s");

        /**
         * String that setMetric stores as a metric's unit.
         */
        private final String value;

        SpanMetricUnit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
