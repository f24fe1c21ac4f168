/*
 * Describes one span as a tree: its own timing and status, lists of data, metric and tag entries,
 * and child spans in subSpan. The transient fields, durationSetUp and the three maps, are skipped
 * by Gson by default, so only the lists reach the JSON.
 */
package com.welvilio.sdk.agent.business.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A span with its data, metrics, tags and child spans. Times are in microseconds; startTime is
 * the offset from the root span.
 */
public class SpanEventInfoBean {
    public String name;
    public String type;
    public boolean isCustom;
    public String uuid;
    public long spanStartTime;
    public long startTime;
    public long duration;
    public transient boolean durationSetUp;
    /**
     * -1 until a status is set; finishing makes it OK.
     */
    public int status = -1;
    public String statusCode;
    public List<DataInfo> dataInfo;
    public List<MetricInfo> metricInfo;
    public List<TagInfo> tagInfo;
    public List<SpanEventInfoBean> subSpan;
    /**
     * The maps index entries by key beside the lists, and the bean does not keep the two in step,
     * so code that adds or replaces an entry must update both the map and its list.
     */
    public final transient Map<String, DataInfo> dataMap = new HashMap<>();
    public final transient Map<String, MetricInfo> metricMap = new HashMap<>();
    public final transient Map<String, TagInfo> tagMap = new HashMap<>();

    public static class DataInfo {
        public final String key;
        public final String value;

        public DataInfo(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class MetricInfo {
        public final String key;
        public final long value;
        public final String unit;

        public MetricInfo(String key, long value, String unit) {
            this.key = key;
            this.value = value;
            this.unit = unit;
        }
    }

    public static class TagInfo {
        public final String key;
        public final String value;

        public TagInfo(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
