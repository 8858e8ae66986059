package com.belrazo.mepwl.login

import android.os.Parcel
import android.os.Parcelable

//************************************************************************************//
// Parcelable holder for login task data
//************************************************************************************//
class LoginData : Parcelable {
    var loginType: Int
    var email: String? = null
    var account: String? = null
    var verificationCode: String? = null
    var password: String? = null
    var token: String? = null
    var nickname: String? = null
    var region: String? = null
    var sessionId: String? = null
    var redirectUrl: String? = null
    var deviceId: String? = null
    var locale: String? = null
        private set
    var enabled = true
    var callbackUrl: String? = null
    var credential: String? = null

    /** The portal signed in to (kept in email, as performLogin reads it). */
    var domain: String?
        get() = email
        set(value) {
            email = value
        }

    constructor(loginType: Int) {
        this.loginType = loginType
    }

    fun copyFrom(data: LoginData) {
        this.loginType = data.loginType
        this.email = data.email
        this.account = data.account
        this.verificationCode = data.verificationCode
        this.password = data.password
        this.token = data.token
        this.nickname = data.nickname
        this.region = data.region
        this.sessionId = data.sessionId
        this.redirectUrl = data.redirectUrl
        this.deviceId = data.deviceId
        this.locale = data.locale
        this.enabled = data.enabled
    }


    // Maps the login type (and whether an account is set) to an action code
    fun resolveAction(): Int {
        return when (loginType) {
            100 -> {
                if (account.isNullOrEmpty()) 200
                else 100
            }
            200 -> 300
            else -> -1
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(loginType)
        parcel.writeString(email)
        parcel.writeString(account)
        parcel.writeString(verificationCode)
        parcel.writeString(password)
        parcel.writeString(token)
        parcel.writeString(nickname)
        parcel.writeString(region)
        parcel.writeString(sessionId)
        parcel.writeString(redirectUrl)
        parcel.writeString(deviceId)
        parcel.writeString(locale)
        parcel.writeByte(if (enabled) 1.toByte() else 0.toByte())
        parcel.writeString(callbackUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) {
        loginType = parcel.readInt()
        email = parcel.readString()
        account = parcel.readString()
        verificationCode = parcel.readString()
        password = parcel.readString()
        token = parcel.readString()
        nickname = parcel.readString()
        region = parcel.readString()
        sessionId = parcel.readString()
        redirectUrl = parcel.readString()
        deviceId = parcel.readString()
        locale = parcel.readString()
        enabled = parcel.readByte() != 0.toByte()
        callbackUrl = parcel.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginData) return false

        return loginType == other.loginType
    }

    override fun hashCode(): Int {
        return loginType
    }

    override fun toString(): String {
        return "LoginData(loginType=$loginType)"
    }

    companion object CREATOR: Parcelable.Creator<LoginData> {
        override fun createFromParcel(parcel: Parcel): LoginData {
            return LoginData(parcel)
        }

        override fun newArray(size: Int): Array<LoginData?> {
            return arrayOfNulls(size)
        }
    }
}
