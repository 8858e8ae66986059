/*
 * Carries registration form fields between components as a Parcelable. Only registerType is a
 * constructor property, so the six name and contact fields are set afterwards and are left out of
 * the data class equals, hashCode, toString and copy.
 */
package app.taldanix

import android.os.Parcel
import android.os.Parcelable

data class PortalRegisterData(
    val registerType: Int
) : Parcelable {
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var phone: String? = null
    var companyName: String? = null
    var referralCode: String? = null

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every field.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        firstName = parcel.readString()
        lastName = parcel.readString()
        email = parcel.readString()
        phone = parcel.readString()
        companyName = parcel.readString()
        referralCode = parcel.readString()
    }

    /**
     * registerType is written first, followed by the six fields below, ending with referralCode.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(registerType)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(companyName)
        parcel.writeString(referralCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * recreate the object.
     */
    companion object CREATOR : Parcelable.Creator<PortalRegisterData> {
        override fun createFromParcel(parcel: Parcel): PortalRegisterData {
            return PortalRegisterData(parcel)
        }

        override fun newArray(size: Int): Array<PortalRegisterData?> {
            return arrayOfNulls(size)
        }
    }
}
