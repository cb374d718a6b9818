/*
 * Groups the media attachments of one content item so they can travel in a Parcel and be queried
 * by kind. add keeps running image and video counts by _medium. The list filters select either by
 * _medium or by the MIME type prefix. The id and content type are fixed at construction.
 */
package com.belrarix.newsApp.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultimediaBundle implements Parcelable {
    /**
     * Starts as an ArrayList but becomes a LinkedList when read from a Parcel, or whatever list
     * setMultimedias receives.
     */
    List<Multimedia> multimedias = new ArrayList<Multimedia>();
    Long id;
    Integer contentType;
    /**
     * Updated only by add and addAll; setMultimedias and the Parcel constructor leave both counts
     * unchanged, so an unparceled bundle reports 0 for each.
     */
    int videoCount = 0;
    int imageCount = 0;

    public static final String MEDIUM_IMAGE = "image";
    public static final String MEDIUM_VIDEO = "video";

    public  MultimediaBundle (long id, int contentType) {
        this.id = id;
        this.contentType = contentType;
    }

    private MultimediaBundle(Parcel in) {
        id = in.readLong();
        contentType = in.readInt();
        multimedias = new LinkedList<Multimedia>();
        // Fills the list with Multimedia objects in the order writeTypedList wrote them.
        in.readTypedList(multimedias, Multimedia.CREATOR);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setMultimedias(List<Multimedia> multimedias) {
        this.multimedias = multimedias;
    }

    public List<Multimedia> getMultimedias() {
        return multimedias;
    }

    public Long getId() {
        return id;
    }

    public Integer getContentType() {
        return contentType;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes id, content type, then the list, the order the Parcel constructor reads them
        // back.
        parcel.writeLong((id == null)?-1:id);
        parcel.writeInt((contentType));
        parcel.writeTypedList(getMultimedias());
    }

    public static final Parcelable.Creator<MultimediaBundle> CREATOR = new Parcelable.Creator<MultimediaBundle>() {
        public MultimediaBundle createFromParcel(Parcel in) {
            return new MultimediaBundle(in);
        }

        public MultimediaBundle[] newArray(int size) {
            return new MultimediaBundle[size];
        }
    };

    /**
     * Every entry's URL in list order, including null URLs and media of any kind.
     */
    public ArrayList<String> getUrls () {
        ArrayList<String> urls = new ArrayList<String>();
        for (Multimedia multimedia: multimedias){
            urls.add(multimedia._srcUrl);
        }
        return urls;
    }

    public ArrayList<String> getImageUrls () {
        ArrayList<String> urls = new ArrayList<String>();
        for (Multimedia multimedia: multimedias){
            // Selects by _medium, whereas getAllImages selects by the type part of _mimeType.
            if (MEDIUM_IMAGE.equals(multimedia._medium))
                urls.add(multimedia._srcUrl);
        }
        return urls;
    }
    public ArrayList<String> getVideoUrls () {
        ArrayList<String> urls = new ArrayList<String>();
        for (Multimedia multimedia: multimedias){
            if (MEDIUM_VIDEO.equals(multimedia._medium))
                urls.add(multimedia._srcUrl);
        }
        return urls;
    }

    /**
     * Positions match the list, so titles[i] belongs to the i-th multimedia; a missing title stays
     * null.
     */
    public String[] getTitles (){
        final String[] titles = new String[multimedias.size()];
        for (int i = 0; i < multimedias.size();i++){
            titles[i] = multimedias.get(i)._title;
        }
        return titles;
    }

    public void add (Multimedia multimedia) {
        multimedias.add(multimedia);
        // Counts by _medium only; an entry with any other medium is stored but counted in neither.
        if (MEDIUM_IMAGE.equals(multimedia._medium))
            imageCount++;
        else if (MEDIUM_VIDEO.equals(multimedia._medium))
            videoCount++;
    }

    /**
     * Goes through add so the counts stay in step; a null array throws NullPointerException.
     */
    public void addAll (Multimedia[] multimedia) {
        for (int i = 0; i < multimedia.length; i++){
            add(multimedia[i]);
        }
    }

    public ArrayList<Multimedia> getAllImages () {
        ArrayList<Multimedia> multimediaArray = new ArrayList<Multimedia>();
        for (Multimedia multimedia: multimedias){
            // Matches the type part of _mimeType, e.g. "image/jpeg", against "image", not _medium.
            if (multimedia._mimeType != null && multimedia._mimeType.startsWith("image")) {
                multimediaArray.add(multimedia);
            }
        }

        return multimediaArray;
    }

    public ArrayList<Multimedia> getAllVideos () {
        ArrayList<Multimedia> multimediaArray = new ArrayList<Multimedia>();
        for (Multimedia multimedia: multimedias){
            // Entries with a null _mimeType are skipped.
            if (multimedia._mimeType != null && multimedia._mimeType.startsWith("video")) {
                multimediaArray.add(multimedia);
            }
        }
        return multimediaArray;
    }

    public int getVideoCount () {
        return videoCount;
    }

    public int getImageCount () {
        return imageCount;
    }
}
