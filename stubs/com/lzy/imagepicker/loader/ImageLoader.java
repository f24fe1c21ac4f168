// Stand-in for the image picker library's ImageLoader (the library is not served): the app's way of
// showing an image file in the picker's views.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
