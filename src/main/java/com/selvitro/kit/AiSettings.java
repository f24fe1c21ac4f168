package com.selvitro.kit;

import android.content.Context;

/**
 * The screen's AI switches, kept in PreferenceStore under "ai_freeze", "ai_backfat" and
 * "backfat_line": auto-freeze on the back-fat quality score, back-fat detection, and drawing the
 * detected back-fat line.
 */
public class AiSettings {
    private static boolean aiFreeze;
    private static boolean aiBackfat;
    private static boolean backfatLine;

    public static void init(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        aiFreeze = store.getBoolean("ai_freeze", false);
        aiBackfat = store.getBoolean("ai_backfat", false);
        backfatLine = store.getBoolean("backfat_line", false);
    }

    public static boolean getAiFreeze() {
        return aiFreeze;
    }

    public static void setAiFreeze(boolean enabled) {
        aiFreeze = enabled;
    }

    public static boolean getAiBackfat() {
        return aiBackfat;
    }

    public static void setAiBackfat(boolean enabled) {
        aiBackfat = enabled;
    }

    public static boolean getBackfatLine() {
        return backfatLine;
    }

    public static void setBackfatLine(boolean enabled) {
        backfatLine = enabled;
    }
}
