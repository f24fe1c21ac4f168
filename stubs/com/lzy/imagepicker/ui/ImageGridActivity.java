// Stand-in for the image picker library's ImageGridActivity (the library is not served): lists the
// images in the device's Pictures folder, newest first, each with its thumbnail (drawn by the
// ImagePicker's ImageLoader) and name. Tapping one returns it as extra "extra_result_items"
// (ArrayList<ImageItem> with that one item); back returns nothing.
package com.lzy.imagepicker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImageGridActivity extends Activity {
    private static final String PERMISSION = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        if (checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            showImages();
        } else {
            requestPermissions(new String[]{PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults are not read, so the list is built even when access was refused, where the
        // library's picker loads images only once the permission is granted.
        showImages();
    }

    private void showImages() {
        // Only image files directly in the public Pictures folder are listed, where the library's
        // picker queries MediaStore for images across the device.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles(file -> file.isFile() && file.getName().toLowerCase()
                        .matches(".*\\.(jpe?g|png|webp|bmp|gif)"));
        if (files == null || files.length == 0) {
            TextView empty = new TextView(this);
            empty.setId(android.R.id.empty);
            empty.setText("No pictures");
            list.addView(empty);
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (File file : files) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView thumbnail = new ImageView(this);
            thumbnail.setId(android.R.id.icon);
            row.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(this);
            name.setId(android.R.id.text1);
            name.setText(file.getName());
            row.addView(name);
            row.setOnClickListener(v -> pick(file));
            list.addView(row);
            ImagePicker.getInstance().getImageLoader().displayImage(this, file.getAbsolutePath(), thumbnail, size, size);
        }
    }

    private void pick(File file) {
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        setResult(RESULT_OK, new Intent().putExtra("extra_result_items", items));
        finish();
    }
}
