package com.selvitro.kit;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The exam presets of each probe, kept in PreferenceStore. The exams are listed in the order of
 * the screen's modes (SmartSetting: 0 pregnancy, 1 back-fat) and are named by string resources.
 * An exam's preset is the gain and zoom the user last set while it was selected (EventLogger);
 * a zoom never set is the default mode's depth index.
 */
public class ExamConfig {
    private static final List<String> EXAMS = Arrays.asList("exam_pregnancy", "exam_backfat");
    private static final String PREFIX = "EXAM_";
    private static ExamConfig instance;
    private int defaultMode = 0;

    public static synchronized ExamConfig getInstance(Context context) {
        PreferenceStore.getInstance(context);
        if (instance == null) {
            instance = new ExamConfig();
        }
        return instance;
    }

    private static PreferenceStore store() {
        return PreferenceStore.getInstance(null);
    }

    /** Forgets every exam's preset and selection. */
    public void reset() {
        for (String key : new ArrayList<>(store().prefs.getAll().keySet())) {
            if (key.startsWith(PREFIX)) {
                store().putString(key, null);
            }
        }
    }

    public void setDefaultMode(int mode) {
        defaultMode = mode;
    }

    public List<String> getExamList(String probeId) {
        return EXAMS;
    }

    public String getSelectedExam(String probeId) {
        return store().getString(PREFIX + probeId + "_SELECTED", EXAMS.get(0));
    }

    public void setSelectedExam(String probeId, String exam) {
        store().putString(PREFIX + probeId + "_SELECTED", exam);
    }

    /** {"gain": "..", "zoom": ".."} as ImageSource.applyJson reads it; no gain while none was set. */
    public JSONObject getExamJson(String probeId, String exam) {
        JSONObject json = new JSONObject();
        try {
            String gain = store().getString(PREFIX + probeId + "_" + exam + "_gain", null);
            if (gain != null) {
                json.put("gain", gain);
            }
            json.put("zoom", store().getString(PREFIX + probeId + "_" + exam + "_zoom", defaultMode + ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Keeps each gain and zoom change as the preset of the probe's selected exam. */
    public static class EventLogger implements EventListener {
        @Override
        public void onEvent(String probeId, String key, String value) {
            ExamConfig config = getInstance(null);
            store().putString(PREFIX + probeId + "_" + config.getSelectedExam(probeId) + "_" + key, value);
        }
    }
}
