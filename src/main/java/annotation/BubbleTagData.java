package annotation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio bubble placed on a page: where it sits (page coordinates), its caption, and the
 * recording it plays.
 */
public class BubbleTagData implements Parcelable {
    public float x;
    public float y;
    public String text;
    public String audioPath;
    public long durationMs;

    public BubbleTagData() {
    }

    protected BubbleTagData(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        text = in.readString();
        audioPath = in.readString();
        durationMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeString(text);
        dest.writeString(audioPath);
        dest.writeLong(durationMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };
}
