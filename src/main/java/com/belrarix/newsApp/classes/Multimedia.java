/*
 * Parcelable record of one media attachment, with a validity check on its required fields. Writing
 * to a Parcel and reading back go field by field in the same order, so the two must change
 * together.
 */
package com.belrarix.newsApp.classes;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

public class Multimedia implements Parcelable {
    private static final String LOG_TAG = Multimedia.class.getSimpleName();

	public Integer _id;
	public Integer _itemId;
	public String _mimeType;
    public String _srcUrl;
    public String _medium;
    public String _title;

    /**
     * Reads in exactly the order writeToParcel writes. A null id was written as -1 and an empty
     * string as "", so those come back as -1 and "" rather than null.
     */
    private Multimedia (Parcel in) {
        _id = in.readInt();
        _itemId = in.readInt();
        _mimeType = in.readString();
        _srcUrl = in.readString();
        _medium = in.readString();
        _title = in.readString();
    }
    public Multimedia () {

    }
    /**
     * @return True if the mandatory members : _srcUrl, _mimeType and _medium contains data.
     */
    public boolean isValid () {
        boolean valid = true;

        // Checks src_url first and logs only the first failure; mime type and medium are examined
        // only once a URL is present.
        if (_srcUrl == null || _srcUrl.length() == 0) {
            Log.e(LOG_TAG, "Multimedia sin src_url. No se inserta");
            valid = false;
        } else {
            if (_mimeType == null || _mimeType.length() == 0
                    || _medium == null || _medium.length() == 0) {
                Log.e(LOG_TAG, "Multimedia sin mymetype o medium. No se inserta");
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Media constants
     */
    public static String MEDIUM_IMAGE = "image";
    public static String MEDIUM_AUDIO = "audio";
    public static String MEDIUM_VIDEO = "video";


    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeInt takes a primitive, so null ids are written as -1 instead of unboxing null.
        parcel.writeInt((_id == null)?-1:_id);
        parcel.writeInt((_itemId == null)?-1:_itemId);
        parcel.writeString((TextUtils.isEmpty(_mimeType))?"":_mimeType);
        parcel.writeString((TextUtils.isEmpty(_srcUrl))?"":_srcUrl);
        parcel.writeString((TextUtils.isEmpty(_medium))?"":_medium);
        parcel.writeString((TextUtils.isEmpty(_title))?"":_title);
    }

    public static final Parcelable.Creator<Multimedia> CREATOR = new Parcelable.Creator<Multimedia>() {
        public Multimedia createFromParcel(Parcel in) {
            return new Multimedia(in);
        }

        public Multimedia[] newArray(int size) {
            return new Multimedia[size];
        }
    };
}
