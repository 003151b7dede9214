/*
 * Metadata for an uploaded document: ids, file name, uploader, upload date and an optional local
 * Uri. It builds viewing URLs from fileId and reformats the date for display. It moves between
 * components as a Parcelable whose write and read order must match.
 */
package com.belnera.retrofit;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnera.helpers.misc.SDDefine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Doc implements Parcelable {
    public int id;
    public String fileId;
    public String fileName;
    public String addedBy;
    public String dateAdded;
    public boolean isImage;
    public Uri localUri;

    /**
     * Computed from the file name, independent of the isImage field: any name whose lowercase form
     * does not end in ".pdf" counts as an image. fileName must be non-null.
     */
    public boolean isImage() {
        return !fileName.toLowerCase().endsWith(".pdf");
    }

    public String getThumbnailUrl() {
        // Each URL method appends fileId to a fixed prefix, and a null fileId becomes the text
        // "null".
        return "https://drive.google.com/thumbnail?authuser=0&sz=w180&id=" + fileId;
    }

    public String getImageUrl() {
        return "https://drive.google.com/uc?id=" + fileId;
    }

    public String getPDFUrl() {
        return "https://drive.google.com/open?id=" + fileId;
    }

    /**
     * Parses dateAdded with the shared server format and writes it back as month/day/year without
     * zero padding. If parsing fails, the raw string is returned unchanged.
     */
    public String niceDate() {
        String s;
        try {
            SimpleDateFormat niceFormat = new SimpleDateFormat("M/d/yyyy");
            Date d = SDDefine.getSimpleServerFormat().parse(dateAdded);
            s = niceFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
            s = dateAdded;
        }
        return s;
    }

    public Doc() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.fileId);
        dest.writeString(this.fileName);
        dest.writeString(this.addedBy);
        dest.writeString(this.dateAdded);
        // The flag is written as byte 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte(this.isImage ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.localUri, flags);
    }

    protected Doc(Parcel in) {
        this.id = in.readInt();
        this.fileId = in.readString();
        this.fileName = in.readString();
        this.addedBy = in.readString();
        this.dateAdded = in.readString();
        this.isImage = in.readByte() != 0;
        this.localUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<Doc> CREATOR = new Parcelable.Creator<Doc>() {
        @Override
        public Doc createFromParcel(Parcel source) {
            return new Doc(source);
        }

        @Override
        public Doc[] newArray(int size) {
            return new Doc[size];
        }
    };
}
