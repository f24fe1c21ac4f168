// Stand-in for the image picker library's ImageItem (the library is not served): a picked image.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String path;
}
