package com.belnera.retrofit;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Java-serializable so a status can be passed in an Intent or Bundle.
 */
public class Status implements Serializable {

    public String name;
    public String color;
    public int id;
    public int order;
    public String kpiGroupName;

    /**
     * Transient, so both Gson and Java serialization skip it. It is 0 after parsing or
     * deserializing until set again.
     */
    public transient int realColor;
    /**
     * Bitmap is not serializable, so these are transient too and null after deserializing.
     */
    public transient Bitmap icon;
    public transient Bitmap smallIcon;
}
