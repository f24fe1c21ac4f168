/*
 * Holds one category tab built from the map Dart sends and carries it between Android components
 * as a Parcelable. fromMap reads the map; writeToParcel and CREATOR must keep the same field order
 * (type, text, isDefault), or reading gives shifted values.
 */
package com.valderex.valderex_qrcode.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A category tab of the scan screen, as Dart sends it: {type, text, isDefault}. The default one's
 * type goes back with the scan result as categoryType.
 */
public class Category implements Parcelable {
    /**
     * Kept as Object because Dart may send any codec value; writeValue and readValue keep its
     * runtime type through the parcel.
     */
    private Object type;
    private String text;
    private boolean isDefault;

    public static Category fromMap(Map map) {
        Category category = new Category();
        category.type = map.get("type");
        category.text = (String) map.get("text");
        // A missing or non-boolean isDefault counts as false.
        category.isDefault = Boolean.TRUE.equals(map.get("isDefault"));
        return category;
    }

    public Object getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeString(text);
        // Stored as 1 or 0 and read back as true only for 1.
        dest.writeInt(isDefault ? 1 : 0);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            Category category = new Category();
            category.type = in.readValue(Category.class.getClassLoader());
            category.text = in.readString();
            category.isDefault = in.readInt() == 1;
            return category;
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
