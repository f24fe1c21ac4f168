/*
 * Writes log lines to logcat and appends them to one text file per day under the app's files area.
 * A single shared instance holds the tag and base directory set by init. Each write stamps the
 * line with the current time, and the file name carries the current date. The file is appended to
 * only if it already exists.
 */
package com.valderex.valderex_qrcode.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class YZLogger {
    /**
     * Created lazily on first getInstance; the synchronized accessor keeps two threads from making
     * two instances.
     */
    private static YZLogger instance;
    private String TAG = "YZLogger";
    private String baseFilePath;

    private YZLogger() {
        // 私有构造方法，防止外部实例化
    }

    public static synchronized YZLogger getInstance() {
        if (instance == null) {
            instance = new YZLogger();
        }
        return instance;
    }

    public void init(String tag, Context context) {
        try {
            // The base directory is the parent of getFilesDir() plus "/app_flutter/yzlogs". The
            // tag changes only if that path is built without throwing.
            baseFilePath = context.getFilesDir().getParent() + "/app_flutter/yzlogs";
            TAG = tag;
        } catch (Exception e) {
            Log.d(tag, "初始化YZLogger失败");
            e.printStackTrace();
        }
    }

    public void writeLog(String message) {
        writeData(TAG, message);
    }

    public void writeLog(String tag, String message) {
        writeData(tag, message);
    }

    /**
     * The logcat line has time and message under the given tag, while the file line puts the tag
     * inside the text as "time tag: message".
     */
    private void writeData(String tag, String data) {
        String currentTime = getCurrentTime();
        String logMessage = currentTime + " " + data;
        Log.d(tag, logMessage);

        // 拼装文件路径
        String filePath = getFilePathWithDate(baseFilePath);
        File file = new File(filePath);
        // This class never creates the directory or file, so nothing is written to disk until the
        // day's file exists.
        if (file.exists()) {
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                writer.write(currentTime + " " + tag + ": " +data );
                writer.newLine();
                writer.close();
            } catch (IOException e) {
                Log.d(tag, "写入异常");
                e.printStackTrace();
            }
        }else{
            Log.d(tag, "文件不存在");
        }
    }

    private String getFilePathWithDate(String baseFilePath) {
        String currentDate = getCurrentDate();
        // The name is "yzlog", the date in yyyy-MM-dd form, then ".txt", so a new file is used
        // after midnight.
        String fileName = "yzlog" + currentDate + ".txt";
        return baseFilePath+"/" + fileName;
    }

    private String getCurrentDate() {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date());
    }

    private String getCurrentTime() {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        return timeFormat.format(new Date());
    }
}
