/*
 * Copies model files from the app's assets into a directory under the external files directory,
 * maps them back read-only, and writes a sample of recorded frames to a JSON text file.
 * copyPrimaryModel and copySecondaryModel decode a stored name, reshape it and pass it to
 * copyAssetToFiles. mapModelFile and mapModelFileTail rebuild the same directory path, so the copy
 * must run first; otherwise they return null or throw. exportRawData is separate: it takes every
 * other record from the end of the list, newest first, up to fifteen, and writes them as one JSON
 * object per file.
 */
package com.selvitro.kit;

import android.content.Context;
import android.util.Base64;

import com.welvilio.sdk.agent.engine.external.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelFileManager {

    public static final byte[] modelVersionBytes = new byte[]{109, -7, -25};
    public static final byte[] modelVersionBytesAlt = new byte[]{109,-55,-25};
    private static final byte[] cacheDirName = new byte[]{126,41,94};

    public static void copyPrimaryModel(Context context)
    {
        String modelFileName = ConfigReader.decode(modelVersionBytesAlt);
        // The decoded name must have at least four characters: its first two and next two are
        // joined with a dot, so "abcd" becomes "ab.cd", and anything past the fourth character is
        // dropped. A shorter name makes substring throw, and this catch does not handle that.
        modelFileName = modelFileName.substring(0,2)+"."+modelFileName.substring(2,4);
        try {
            copyAssetToFiles(context, modelFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copySecondaryModel(Context context)
    {
        String modelFileName = ConfigReader.decode(modelVersionBytes);
        // Same reshaping as the primary model, but from the other stored byte table.
        modelFileName = modelFileName.substring(0,2)+"."+modelFileName.substring(2,4);
        try {
            copyAssetToFiles(context, modelFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The asset name is also the file name in the cache directory, which is how the map methods
     * find it later under the same name.
     */
    public static void copyAssetToFiles(final Context context, final String binFileName) throws IOException {

        //获得InputStream
        final InputStream is = context.getAssets().open(binFileName);


        // With a null type the app-specific external files root is used, and the cache directory
        // name is decoded from a stored table; the two map methods rebuild the identical path.
        final File rootDir = context.getExternalFilesDir(null);

        //创建输出文件
        final File storeDir = new File(rootDir, ConfigReader.decode(cacheDirName));
        // mkdirs also creates any missing parents.
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }

        final File binFile = new File(storeDir, binFileName);
        // Any existing file with this name counts as already copied, whatever its size, so the
        // asset is not copied again.
        if (binFile.exists()) {
            return ;
        }

        final FileOutputStream fos = new FileOutputStream(binFile);
        byte[]buf = new byte[1024];
        int read;
        // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the asset.
        while ((read = is.read(buf)) >= 0) {
            fos.write(buf, 0, read);
        }
        fos.flush();
        fos.close();
        is.close();
    }

    /**
     * Maps the copied file minus a 32-byte head and a 16-byte tail, so a 1000-byte file yields a
     * 952-byte buffer starting at byte 32. Returns null only when the cache directory itself is
     * missing; a missing file throws instead.
     */
    public static MappedByteBuffer mapModelFile(final Context caller, final String assetFileName) throws IOException {
        final File rootDir = caller.getExternalFilesDir(null);
        final File storeDir = new File(rootDir, ConfigReader.decode(cacheDirName));
        if (!storeDir.exists()) {
            return null;
        }
        final File binFile = new File(storeDir, assetFileName);
        final FileInputStream fin = new FileInputStream(binFile);

        FileChannel fc = fin.getChannel();
        int offset = 32;
        // available() on a freshly opened file stream gives the bytes left from position 0, which
        // serves here as the file length. A file shorter than 48 bytes gives a negative size,
        // which map rejects with an exception.
        int fileSize = fin.available() - offset - 16;
        return fc.map(FileChannel.MapMode.READ_ONLY, offset, fileSize);
    }

    /**
     * Same as mapModelFile, but only 3 bytes are cut from the tail, so a 1000-byte file maps 965
     * bytes from offset 32.
     */
    public static MappedByteBuffer mapModelFileTail(final Context caller, final String assetFileName) throws IOException {
        final File rootDir = caller.getExternalFilesDir(null);
        final File storeDir = new File(rootDir, ConfigReader.decode(cacheDirName));
        if (!storeDir.exists()) {
            return null;
        }
        final File binFile = new File(storeDir, assetFileName);
        final FileInputStream fin = new FileInputStream(binFile);

        FileChannel fc = fin.getChannel();
        int offset = 32;
        int fileSize = fin.available() - offset - 3;

        return fc.map(FileChannel.MapMode.READ_ONLY, offset, fileSize);
    }

    /**
     * Returns null for an empty list. The file name joins the first record's probe id and the
     * current time in milliseconds, so each call normally writes a new file.
     */
    public static File exportRawData(final Context context, final List<SampleRecord> data)
    {
        if(data.size() < 1) return null;

        try{
            //创建rawData目录
            final File rootDir = context.getExternalFilesDir(null);
            File dataPath = new File(rootDir, ".USData");
            if (!dataPath.exists()) {//创建最外层数据存储目录
                // Each level is created with mkdir in turn, parent before child, because mkdir
                // does not create missing parents.
                dataPath.mkdir();
            }
            dataPath = new File(dataPath, "rawData");
            if (!dataPath.exists()) {//创建RawData目录
                dataPath.mkdir();
            }
            //创建数据文件
            final SampleRecord firstData = data.get(0);
            final File rawDataFile = new File(dataPath, firstData.rawImage.imagingSetting.probeId+"_"+System.currentTimeMillis()+".txt");

            if (!rawDataFile.exists()) {
                rawDataFile.createNewFile();
            }

            FileWriter fileWriter = new FileWriter(rawDataFile, true);

            //导出数据内容
            int count = 0;
            // Walks back from the last index in steps of two, stopping before index 0 or after 15
            // records. With 10 records it exports indices 9, 7, 5, 3 and 1; with 40 records it
            // exports 39 down to 11. Index 0 is never written, even though its probe id names the
            // file.
            int offset = data.size()-1;
            JSONObject array = new JSONObject();
            while ((offset>0) && (count < 15)) {
                final SampleRecord record = data.get(offset);
                final byte[]bytes = record.rawImage.rawData;

                JSONObject value = new JSONObject();
                try {
                    value.put("V",1);
                    value.put("STEP",0);    //导出文件不处理
                    value.put("NOTE","");   //注释，留待填写
                    value.put("PID",record.rawImage.imagingSetting.probeId);
                    // TIME is local time with second precision; frame.captureTime must be a type
                    // SimpleDateFormat.format accepts.
                    value.put("TIME",new SimpleDateFormat("yyyyMMddHHmmss").format(record.rawImage.captureTime));
                    value.put("GN",record.rawImage.gain);
                    // Raw bytes are stored as Base64 with the default flags, which insert line
                    // breaks.
                    value.put("RAW", Base64.encodeToString(bytes,Base64.DEFAULT));
                    value.put("DP",record.rawImage.index);

                    //强化图片
                    if(record.rawImage.isEnhanced())
                    {
                        // The cast relies on isEnhanced being true, and the four extra keys appear
                        // only for such records.
                        EnhancedImage image = (EnhancedImage) record.rawImage;
                        value.put("DR",image.dynamicRange);
                        value.put("HMC",image.hmc);
                        value.put("ENH",image.enhanced);
                        value.put("FP",image.fp);
                    }
                    // Entries are keyed by the record's list index as a string, so a reader can
                    // tell which records were picked. A record whose fields fail to convert is
                    // skipped, and the loop still advances.
                    array.put(offset+"",value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                count ++;
                offset -= 2;
            }

            // The whole object is written at once after the loop; the writer opens in append mode,
            // but the time-stamped name means the file is usually new.
            fileWriter.write(JSONObjectInstrumentation.toString(array));
            fileWriter.close();

            return rawDataFile;
        }catch (IOException ex){
            ex.printStackTrace();
            // On any IO failure no file is returned; the caller's list is kept.
            return null;
        }

    }
}
