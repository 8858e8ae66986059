package mandatory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the bar under a mandatory-read file shows (passed to the page screen under
 * "MandatoryReadAttachmentVO.KEY"): the text of its action button, the description under it and
 * whether it is shown, and whether every page must be read before the button is enabled.
 */
public class MandatoryReadAttachmentVO implements Parcelable {
    public String actionText;
    public String description;
    public boolean showDescription;
    public boolean requiresAllRead;

    public MandatoryReadAttachmentVO() {
    }

    protected MandatoryReadAttachmentVO(Parcel in) {
        actionText = in.readString();
        description = in.readString();
        showDescription = in.readByte() != 0;
        requiresAllRead = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionText);
        dest.writeString(description);
        dest.writeByte((byte) (showDescription ? 1 : 0));
        dest.writeByte((byte) (requiresAllRead ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MandatoryReadAttachmentVO> CREATOR = new Creator<MandatoryReadAttachmentVO>() {
        @Override
        public MandatoryReadAttachmentVO createFromParcel(Parcel in) {
            return new MandatoryReadAttachmentVO(in);
        }

        @Override
        public MandatoryReadAttachmentVO[] newArray(int size) {
            return new MandatoryReadAttachmentVO[size];
        }
    };
}
