package cz.dornetix.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoFile implements Parcelable{

    public final int resolution;
    public final String path;


    public VideoFile(int resolution, String path) {
        this.resolution = resolution;
        this.path = path;
    }

    public int getResolution(){
        return resolution;
    }

    public String getPath(){
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the read order in VideoFile(Parcel): resolution first, then
        // path. Changing one side alone mixes up the fields after unparcelling.
        dest.writeInt(this.resolution);
        dest.writeString(this.path);
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    public VideoFile(Parcel in) {
        this.resolution = in.readInt();
        this.path = in.readString();
    }

    public static final Parcelable.Creator<VideoFile> CREATOR = new Parcelable.Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel source) {
            return new VideoFile(source);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
