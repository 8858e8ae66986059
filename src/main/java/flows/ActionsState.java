package flows;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A quick link as the screens open it: its title and address, the id of what it points at, its
 * kind (0: a web page), whether it shows as an animated picture ("true"), and for links that
 * sign in first, the base address and the kind of token ("JWT") fetched for it.
 */
public class ActionsState implements Parcelable {
    private String id;
    private String title;
    private String url;
    private String baseUrl;
    private String authType;
    private String displayFlag;
    private int type;

    public ActionsState() {
    }

    protected ActionsState(Parcel in) {
        id = in.readString();
        title = in.readString();
        url = in.readString();
        baseUrl = in.readString();
        authType = in.readString();
        displayFlag = in.readString();
        type = in.readInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getDisplayFlag() {
        return displayFlag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(baseUrl);
        dest.writeString(authType);
        dest.writeString(displayFlag);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActionsState> CREATOR = new Creator<ActionsState>() {
        @Override
        public ActionsState createFromParcel(Parcel in) {
            return new ActionsState(in);
        }

        @Override
        public ActionsState[] newArray(int size) {
            return new ActionsState[size];
        }
    };
}
