package app.flow2;

import android.os.Parcel;
import android.os.Parcelable;
import mandatory.MandatoryReadAttachmentVO;

/**
 * What the menu of a file opened from an action shows: its title and subtitle, the action's
 * attachment it was opened from (referenceId), and whether the file may be changed or deleted
 * there. Stored under the same key as the mandatory-read bar's options, which it extends.
 */
public class FileMenuOptions extends MandatoryReadAttachmentVO {
    public String title;
    public String subtitle;
    public String referenceId;
    public boolean readOnly;
    public boolean deletable;

    public FileMenuOptions() {
    }

    protected FileMenuOptions(Parcel in) {
        super(in);
        title = in.readString();
        subtitle = in.readString();
        referenceId = in.readString();
        readOnly = in.readByte() != 0;
        deletable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(referenceId);
        dest.writeByte((byte) (readOnly ? 1 : 0));
        dest.writeByte((byte) (deletable ? 1 : 0));
    }

    public static final Parcelable.Creator<FileMenuOptions> CREATOR = new Parcelable.Creator<FileMenuOptions>() {
        @Override
        public FileMenuOptions createFromParcel(Parcel in) {
            return new FileMenuOptions(in);
        }

        @Override
        public FileMenuOptions[] newArray(int size) {
            return new FileMenuOptions[size];
        }
    };
}
