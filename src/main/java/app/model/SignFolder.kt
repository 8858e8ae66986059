/*
 * Wraps an optional Document2 as an AnnotationLayer that can be parcelled, taking its ids, title
 * and dates from the document when there is one. Without a document, the id and last-signed date
 * given to the id-only constructor are used instead. Parcelling writes the document, objectId and
 * lastSignedDate in that order, and the Parcel constructor reads them back the same way.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class SignFolder(private val file: Document2?) : AnnotationLayer(), Parcelable {
    private val step by lazy { file?.workflowStep}
    private var lastSignedDate = 0L

    /**
     * The document in the parcel may be null; the id and last-signed date follow it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<Document2>(Document2::class.java.classLoader)
    ) {
        // Runs after init, so the written id replaces the one init copied from the document. This
        // keeps an id even when the parcelled document was null.
        objectId = parcel.readString()
        lastSignedDate = parcel.readLong()
    }

    /**
     * Runs for every constructor before its body. The id-only constructor then replaces the null
     * objectId that is set here.
     */
    init {
        objectId = file?.objectId
        itemId = file?.itemId
    }

    override fun getItems(): MutableList<Item> {
        val items = mutableListOf<Item>()
        if (file != null) {
            items.add(file)
        }
        return items
    }

    constructor(id: String, lastSignedDate: Long) : this(null) {
        objectId = id
        this.lastSignedDate = lastSignedDate;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(file, flags)
        parcel.writeString(objectId)
        parcel.writeLong(lastSignedDate)
    }

    override fun getTitle(): String? = file?.name ?: ""


    override fun getParent(): AnnotationLayer? = null

    override fun getSignedDate(): Long = file?.signedDate ?:0
    override fun getType(): Int = 30;

    override fun getCreatedTime(): Long = file?.createdTime ?: 0

    /**
     * Uses the document's updatedTime first, and falls back to the stored lastSignedDate only when
     * there is no document.
     */
    override fun getLastSignedDate(): Long = file?.updatedTime ?: lastSignedDate;

    fun setLastSignedDate(lastSignedDate: Long) {
        this.lastSignedDate = lastSignedDate
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignFolder) return false

        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int {
        return file.hashCode()
    }

    override fun toString(): String {
        return "SignFolder(file=$file)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SignFolder> = object : Parcelable.Creator<SignFolder> {
            override fun createFromParcel(parcel: Parcel): SignFolder {
                return SignFolder(parcel)
            }

            override fun newArray(size: Int): Array<SignFolder?> {
                return arrayOfNulls(size)
            }
        }
    }
}
