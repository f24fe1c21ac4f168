/*
 * Keeps one shared logger that prints each message to logcat and also appends it to a per-day text
 * file. Each line in the file carries a millisecond time stamp and the tag. The file path is
 * worked out again on every write, but the file is never created here, so a line reaches disk only
 * if that day's file already exists. init should run first, because it sets both the log directory
 * and the default tag.
 */
package com.valderex.valderex_flutter_weighter.bluetoochlibble.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class YZLogger {
    private static YZLogger instance;
    private String baseFilePath;
    /**
     * Default tag until init replaces it with the caller's tag; writeLog(content) without a tag
     * uses this value.
     */
    private String TAG = "YZLogger";

    private YZLogger() {

    }

    public static synchronized YZLogger getInstance() {
        if (instance == null) {
            instance = new YZLogger();
        }
        return instance;
    }

    // 初始化YZLogger日志模块
    public void init(String tag, Context context) {
        try {
            // 生成日志目录路径
            baseFilePath = context.getFilesDir().getParent() + "/app_flutter/yzlogs";
            Log.d(tag, "init baseFilePath = " + baseFilePath);
            // 初始化 TAG
            TAG = tag;
        } catch (Exception e) {
            Log.e(tag, "初始化YZLogger失败");
            e.printStackTrace();
        }
    }

    // 写入日志的方法
    public void writeLog(String content) {
        writeData(TAG, content);
    }

    public void writeLog(String tag, String content) {
        writeData(tag, content);
    }


    //写日志，仅在当天日志文件已存在时追加
    private void writeData(String tag, String content) {

        String currentTime = getCurrentTime();
        Log.d(tag, currentTime + " " + content);
        String filePathWithDate = getFilePathWithDate(baseFilePath);
        File file = new File(filePathWithDate);
        // Neither the directory nor the file is created here, so a missing file only produces the
        // logcat notice below.
        if (file.exists()) {
            try {
                // FileWriter opens in append mode, so earlier lines of the same day are kept.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                String data = currentTime + " " + tag + ": " + content;
                bw.write(data);
                bw.newLine();
                bw.close();
            } catch (IOException e) {
                Log.d(tag, "写入异常");
                e.printStackTrace();
            }
        } else {
            Log.d(tag, "文件不存在");
        }

    }

    // 获取文件路径方法
    private String getFilePathWithDate(String baseFilePath) {
        // One file per calendar day: yzlog, then the yyyy-MM-dd date, then .txt.
        String fileName = "yzlog" + getCurrentDate() + ".txt";
        return baseFilePath + "/" + fileName;
    }

    private String getCurrentDate() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return sdf.format(date);
    }

    private String getCurrentTime() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

}
