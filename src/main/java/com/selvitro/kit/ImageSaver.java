package com.selvitro.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture of the screen as a JPEG in the "Smart" folder (public storage up to Android 9,
 * the app's external files after) and adds it to the phone's album.
 */
public class ImageSaver {
    public static File save(Context context, Bitmap bitmap, String fileName) {
        File dir = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                ? new File(context.getExternalFilesDir(null), "Smart")
                : new File(Environment.getExternalStorageDirectory(), "Smart");
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, fileName);
        return file;
    }
}
