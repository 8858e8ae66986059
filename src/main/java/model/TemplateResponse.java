package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The detail of a DocuSign template: its documents, and its recipient roles. */
public class TemplateResponse {
    @SerializedName("data")
    public Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {
        /** The template's documents. */
        @SerializedName("documents")
        public List<Document2> templates;
        /** The template's recipient roles. */
        @SerializedName("recipients")
        public Page page;

        public List<Document2> getTemplates() {
            return templates;
        }

        public Page getPage() {
            return page;
        }
    }

    public static class Page {
        @SerializedName("signers")
        public List<DSRecipientList.Item> items;
        @SerializedName("carbon_copies")
        public List<DSRecipientList.Item> extra;

        public List<DSRecipientList.Item> getItems() {
            return items;
        }

        public List<DSRecipientList.Item> getExtra() {
            return extra;
        }
    }

    public static class Document2 implements Parcelable {
        @SerializedName("document_id")
        public String id;
        public String name;

        public Document2() {
        }

        protected Document2(Parcel in) {
            id = in.readString();
            name = in.readString();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The name the downloaded copy is cached under. */
        public String getFileName() {
            return name;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Document2> CREATOR = new Creator<Document2>() {
            @Override
            public Document2 createFromParcel(Parcel in) {
                return new Document2(in);
            }

            @Override
            public Document2[] newArray(int size) {
                return new Document2[size];
            }
        };
    }
}
