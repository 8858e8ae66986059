/*
 * Carries an organization's domain and orgId plus a mutable confirmed flag, and can be passed
 * between Android components as a Parcelable. writeToParcel writes domain, then orgId, then one
 * byte for confirmed. The Parcel constructor, reached through CREATOR, reads them back in that
 * order, so the two must change together. Equality and hashing use only domain and orgId, so a
 * confirmed copy and an unconfirmed copy compare equal.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class OrgConfig : Parcelable {
    val orgId: String
    private val domain: String
    private var confirmed = false

    constructor(domain: String, orgId: String) {
        this.domain = domain
        this.orgId = orgId
    }

    /**
     * Passes domain and then orgId to the primary constructor, matching the write order. A null
     * string in the parcel throws at the !!.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        confirmed = parcel.readByte().toInt() != 0
    }

    fun isConfirmed(): Boolean {
        return confirmed
    }

    fun setConfirmed(confirmed: Boolean) {
        this.confirmed = confirmed
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgConfig) return false
        if (domain != other.domain) return false
        if (orgId != other.orgId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = domain.hashCode()
        result = 31 * result + orgId.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrgConfig(domain=$domain, orgId=$orgId)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte((if (confirmed) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrgConfig> = OrgConfigCreator()
    }

    class OrgConfigCreator : Parcelable.Creator<OrgConfig> {
        override fun createFromParcel(parcel: Parcel): OrgConfig {
            return OrgConfig(parcel)
        }

        override fun newArray(size: Int): Array<OrgConfig?> {
            return arrayOfNulls(size)
        }
    }
}
