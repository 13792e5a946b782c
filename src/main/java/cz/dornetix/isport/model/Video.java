/*
 * Holds one video item (id, image, title, text, flag bits and a list of playable VideoFile
 * sources) and converts it to and from three forms: server JSON, a compact binary stream and an
 * Android Parcel. parseJson builds a new item from JSON, while applyJson refreshes only the files
 * and paid flag of an existing one. Both take per-resolution sources from parseUrls. The stream
 * pair and the Parcel pair each read fields back in exactly the order they were written, and the
 * two formats use different orders.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dornetix.videoplayer.VideoFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Video implements Parcelable
{
    public static final int[] RESOLUTIONS = new int[] { 0, 360, 480, 720, 1080 };

    /**
     * Bit in _flags that marks a paid video; isPaid tests it, and parseJson keeps a paid video
     * even when it has no files.
     */
    private static final int FLAG_PAID = 0x1;

    public ArrayList<VideoFile> _files;
    public int _flags;
    public final int _id;
    public final String _text;
    public final String _title;
    public final String _image;

    public static final Creator<Video> CREATOR = new Creator<Video>()
    {
        @Override
        public Video createFromParcel(Parcel p_in)
        {
            return new Video(p_in);
        }

        @Override
        public Video[] newArray(int size)
        {
            return new Video[size];
        }
    };

    /**
     * Gives the single path a resolution of 1. _flags keeps its default 0, so the video is not
     * paid, and the text is empty.
     */
    public Video(int p_id, String p_title, String p_image, String p_path)
    {
        this._id = p_id;
        this._title = p_title;
        this._image = p_image;
        this._text = "";
        this._files = new ArrayList<VideoFile>();
        this._files.add(new VideoFile(1, p_path));
    }

    /**
     * Same single-source layout as the constructor above, but with id 0 and an empty title.
     */
    public Video(String p_image, String p_path)
    {
        this._id = 0;
        this._title = "";
        this._text = "";
        this._image = p_image;
        this._files = new ArrayList<VideoFile>();
        this._files.add(new VideoFile(1, p_path));
    }

    /**
     * Stores the given list itself, so later changes to that list show up in this video.
     */
    public Video(int id, String img, String title, String text, int flags, ArrayList<VideoFile> files)
    {
        this._id = id;
        this._image = img;
        this._title = title;
        this._text = text;
        this._flags = flags;
        this._files = files;
    }

    public ArrayList<VideoFile> getFiles()
    {
        return _files;
    }

    public final int getFlags()
    {
        return _flags;
    }

    public int getId()
    {
        return _id;
    }

    public String getIdText()
    {
        return Integer.toString(_id);
    }

    public String getImage()
    {
        return _image;
    }

    public String getText()
    {
        return _text;
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * A paid video from parseJson or applyJson can hold an empty list, so this can be false for a
     * valid item.
     */
    public boolean hasFiles()
    {
        return _files.size() > 0;
    }

    public boolean isPaid()
    {
        return (_flags & FLAG_PAID) != 0;
    }

    public final void setFiles(ArrayList<VideoFile> files)
    {
        this._files = files;
    }

    public final void setFlags(int p_flags)
    {
        this._flags = p_flags;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * "id" and "img" are required: getInt and getString throw, and the catch returns null. A
     * single "url" gives one file at resolution 1, but a "urls" object replaces it whenever
     * present, even if it yields no entries. With no files, an unpaid video returns null and a
     * paid one keeps an empty list. Example: {"id":5,"img":"a.jpg","flag":1} gives a paid Video
     * with zero files; without "flag" it gives null.
     */
    public static Video parseJson(JSONObject p_json)
    {
        try
        {
            int id = p_json.getInt("id");
            String image = p_json.getString("img");
            String title = p_json.optString("title");
            String text = p_json.optString("text");
            int flags = p_json.optInt("flag");
            String url = p_json.optString("url");
            ArrayList<VideoFile> files;
            if(!TextUtils.isEmpty(url))
            {
                files = new ArrayList<VideoFile>();
                files.add(new VideoFile(1, url));
            }
            else
            {
                files = null;
            }
            ArrayList<VideoFile> urls = parseUrls(p_json);
            if(urls != null)
            {
                files = urls;
            }
            if(files == null || files.size() == 0)
            {
                if((flags & FLAG_PAID) == 0)
                {
                    return null; // no files found
                }
                else
                {
                    // prazdne pole souboru u platneho videa
                    files = new ArrayList<VideoFile>();
                }
            }
            return new Video(id, image, title, text, flags, files);
        }
        catch(Exception e)
        {
        }

        return null;
    }

    /**
     * Each key of "urls" is a resolution label: "720p" loses its trailing p and Integer.decode
     * gives 720. Because decode reads prefixes, "0x10p" gives 16 and "010p" gives 8. The per-entry
     * catch skips keys that don't parse, and the loop goes on. Returns null when "urls" is absent,
     * otherwise a list that may be empty.
     */
    public static ArrayList<VideoFile> parseUrls(JSONObject video)
    {
        JSONObject json = video.optJSONObject("urls");
        if(json != null)
        {
            ArrayList<VideoFile> ret = new ArrayList<VideoFile>();
            Iterator<String> it = json.keys();
            while(it.hasNext())
            {
                try
                {
                    String def = it.next();
                    String url = json.getString(def);
                    if(def.endsWith("p"))
                    {
                        def = def.substring(0, def.length() - 1);
                    }
                    int res = Integer.decode(def);
                    ret.add(new VideoFile(res, url));
                }
                catch(Exception e)
                {
                }
            }
            return ret;
        }
        else
        {
            return null;
        }
    }

    /**
     * Mirrors writeToStream: an int id, UTF image, title and text, then flags and file count as
     * unsigned bytes, then an unsigned-short resolution and a UTF path per file. Any read failure,
     * such as a stream that ends early, gives null.
     */
    public static Video readFromStream(DataInputStream s)
    {
        try
        {
            int id = s.readInt();
            String img = s.readUTF();
            String title = s.readUTF();
            String text = s.readUTF();
            int flags = s.readUnsignedByte();
            ArrayList<VideoFile> files = new ArrayList<VideoFile>();
            int filesCount = s.readUnsignedByte();
            for(int i = 0; i < filesCount; i++)
            {
                int def = s.readUnsignedShort();
                String url = s.readUTF();
                files.add(new VideoFile(def, url));
            }
            return new Video(id, img, title, text, flags, files);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Sets flags from the boolean "paid" alone, so any other bits set earlier are cleared. A
     * missing "urls" object leaves the video with an empty file list.
     */
    public static void applyJson(Video v, JSONObject video)
    {
        ArrayList<VideoFile> urls = parseUrls(video);
        if(urls == null)
        {
            urls = new ArrayList<VideoFile>();
        }
        v.setFiles(urls);
        v.setFlags(video.optBoolean("paid") ? FLAG_PAID : 0);
    }

    /**
     * Flags and file count go out as single bytes and resolutions as shorts, so readFromStream
     * gets back only the low 8 or 16 bits: a count of 300 reads back as 44. A null string makes
     * writeUTF throw, and the method returns false, possibly after part of the record was already
     * written.
     */
    public static boolean writeToStream(Video v, DataOutputStream s)
    {
        try
        {
            s.writeInt(v.getId());
            s.writeUTF(v.getImage());
            s.writeUTF(v.getTitle());
            s.writeUTF(v.getText());
            s.writeByte(v.getFlags());
            ArrayList<VideoFile> files = v.getFiles();
            s.writeByte(files.size());
            for(VideoFile file : files)
            {
                s.writeShort(file.getResolution());
                s.writeUTF(file.getPath());
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Reads in writeToParcel's order: id, title, image, text, flags, count, then resolution and
     * path pairs. Title comes before image here, the reverse of the stream format.
     */
    public Video(Parcel in)
    {
        this._id = in.readInt();
        this._title = in.readString();
        this._image = in.readString();
        this._text = in.readString();
        this._flags = in.readInt();
        int filesCount = in.readInt();
        this._files = new ArrayList<VideoFile>();
        for(int i = 0; i < filesCount; i++)
        {
            int resolution = in.readInt();
            String url = in.readString();
            _files.add(new VideoFile(resolution, url));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this._id);
        dest.writeString(this._title);
        dest.writeString(this._image);
        dest.writeString(this._text);
        dest.writeInt(this._flags);

        // The count goes first so the Parcel constructor knows how many resolution and path pairs
        // to read.
        dest.writeInt(_files.size());
        for(VideoFile f : _files)
        {
            dest.writeInt(f.getResolution());
            dest.writeString(f.getPath());
        }
    }
}
