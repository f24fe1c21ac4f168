/*
 * Checks the raw-data export. Five frames are built with gains 60 to 64 and index i % 4, and the
 * export must write a JSON report that holds only frames 4 and 2. A second case puts a plain file
 * where the data folder belongs, so the export cannot write; it must then return null and leave
 * the record list as it was.
 */
package com.selvitro.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelFileManagerTest {

    /** U9: the raw-data report holds every second frame back from the newest, as JSON under .USData/rawData. */
    @Test
    public void writesTheRawDataReport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(context);
        ImagingSetting setting = new Ex32Setting("EX-32 AF0001");
        List<SampleRecord> records = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            RawImage image = new RawImage();
            image.imagingSetting = setting;
            image.captureTime = new Date();
            image.gain = 60 + i;
            // The index cycles 0..3, so frame 4 gets index 0 and frame 2 gets index 2; these come
            // back below as DP.
            image.index = i % 4;
            // Each frame's first byte is its loop number, which lets the RAW check tell frame 4
            // apart from the others.
            image.rawData = new byte[] {(byte) i, 1, 2};
            records.add(new SampleRecord(image));
        }

        File report = ModelFileManager.exportRawData(context, records);

        assertEquals(new File(context.getExternalFilesDir(null), ".USData/rawData"), report.getParentFile());
        // The file name is expected to start with the setting's probeId and an underscore; the
        // rest of the name is not checked.
        assertEquals(true, report.getName().startsWith(setting.probeId + "_"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        // Only two keys are expected. They are the frame positions "4" and "2" as strings, not the
        // frame indices.
        assertEquals(2, json.length());
        JSONObject newest = json.getJSONObject("4");
        // GN is the frame's gain (60 + 4), and DP its index (4 % 4 = 0).
        assertEquals(64, newest.getInt("GN"));
        assertEquals(0, newest.getInt("DP"));
        assertEquals(2, json.getJSONObject("2").getInt("DP"));
        assertEquals(setting.probeId, newest.getString("PID"));
        // RAW is the Base64 text of the frame's bytes, so decoding it must give back frame 4's {4,
        // 1, 2}.
        assertArrayEquals(new byte[] {4, 1, 2}, Base64.decode(newest.getString("RAW"), Base64.DEFAULT));
        assertEquals(62, json.getJSONObject("2").getInt("GN"));
    }

    /** U9: a report that cannot be written gives no file, and the frames stay. */
    @Test
    public void keepsTheFramesWhenTheReportFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(context);
        List<SampleRecord> records = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RawImage image = new RawImage();
            image.imagingSetting = new Ex32Setting("EX-32 AF0001");
            image.captureTime = new Date();
            image.rawData = new byte[] {(byte) i};
            records.add(new SampleRecord(image));
        }
        // a file where the data folder belongs: no folder can be made there
        new File(context.getExternalFilesDir(null), ".USData").createNewFile();

        // The blocked folder must give null rather than a File, with no exception.
        assertNull(ModelFileManager.exportRawData(context, records));
        // All three records must still be in the list after the failed export.
        assertEquals(3, records.size());
    }
}
