package app.signup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a sign-up collects on its way through the sign-up pages: how the person signs up
 * (signupType 100 email, 200 phone, 300 SSO, 400 joining a group; loginType "email" or "phone"),
 * the verified address and code, the person's names and job, the organization joined or created,
 * and where the sign-up came from.
 */
public class SignupData implements Parcelable {
    private int signupType;
    private String email;
    private String phone;
    private String region;
    private String countryCode;
    private String verificationCode;
    private String verificationType;
    private String token;
    private String sessionId;
    private String redirectUrl;
    private String deviceId;
    private String password;
    private String name;
    private String fullName;
    private String firstName;
    private String lastName;
    private String jobTitle;
    private String companyName;
    private String orgDomain;
    private String inviteCode;
    private String promoCode;
    private String planId;
    private String timeZone;
    private String locale;
    private String logoPath;
    private String referenceId;
    private String uniqueId;
    private int source;
    private boolean newUser;
    private boolean internalUser;
    private boolean verified;
    private boolean autoSignedIn;

    public SignupData() {
    }

    public SignupData(int signupType) {
        this.signupType = signupType;
    }

    protected SignupData(Parcel in) {
        signupType = in.readInt();
        email = in.readString();
        phone = in.readString();
        region = in.readString();
        countryCode = in.readString();
        verificationCode = in.readString();
        verificationType = in.readString();
        token = in.readString();
        sessionId = in.readString();
        redirectUrl = in.readString();
        deviceId = in.readString();
        password = in.readString();
        name = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        jobTitle = in.readString();
        companyName = in.readString();
        orgDomain = in.readString();
        inviteCode = in.readString();
        promoCode = in.readString();
        planId = in.readString();
        timeZone = in.readString();
        locale = in.readString();
        logoPath = in.readString();
        referenceId = in.readString();
        uniqueId = in.readString();
        source = in.readInt();
        newUser = in.readByte() != 0;
        internalUser = in.readByte() != 0;
        verified = in.readByte() != 0;
        autoSignedIn = in.readByte() != 0;
    }

    /** Takes every value of other. */
    public void copyFrom(SignupData other) {
        signupType = other.signupType;
        email = other.email;
        phone = other.phone;
        region = other.region;
        countryCode = other.countryCode;
        verificationCode = other.verificationCode;
        verificationType = other.verificationType;
        token = other.token;
        sessionId = other.sessionId;
        redirectUrl = other.redirectUrl;
        deviceId = other.deviceId;
        password = other.password;
        name = other.name;
        fullName = other.fullName;
        firstName = other.firstName;
        lastName = other.lastName;
        jobTitle = other.jobTitle;
        companyName = other.companyName;
        orgDomain = other.orgDomain;
        inviteCode = other.inviteCode;
        promoCode = other.promoCode;
        planId = other.planId;
        timeZone = other.timeZone;
        locale = other.locale;
        logoPath = other.logoPath;
        referenceId = other.referenceId;
        uniqueId = other.uniqueId;
        source = other.source;
        newUser = other.newUser;
        internalUser = other.internalUser;
        verified = other.verified;
        autoSignedIn = other.autoSignedIn;
    }

    public int getSignupType() {
        return signupType;
    }

    public void setSignupType(int signupType) {
        this.signupType = signupType;
    }

    /** How the code goes out (same as verificationType). */
    public String getLoginType() {
        return verificationType;
    }

    public void setLoginType(String loginType) {
        this.verificationType = loginType;
    }

    /** The address the code goes to (same as email). */
    public String getAccount() {
        return email;
    }

    public void setAccount(String account) {
        this.email = account;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(String verificationType) {
        this.verificationType = verificationType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /** The org joined (same as orgDomain). */
    public String getOrganization() {
        return orgDomain;
    }

    public void setOrganization(String organization) {
        this.orgDomain = organization;
    }

    public String getOrgDomain() {
        return orgDomain;
    }

    public void setOrgDomain(String orgDomain) {
        this.orgDomain = orgDomain;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public boolean isInternalUser() {
        return internalUser;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isAutoSignedIn() {
        return autoSignedIn;
    }

    public void setAutoSignedIn(boolean autoSignedIn) {
        this.autoSignedIn = autoSignedIn;
    }

    /** The portal signed up to (same as orgDomain). */
    public String getDomain() {
        return orgDomain;
    }

    public void setDomain(String domain) {
        this.orgDomain = domain;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phone = phoneNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signupType);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(region);
        dest.writeString(countryCode);
        dest.writeString(verificationCode);
        dest.writeString(verificationType);
        dest.writeString(token);
        dest.writeString(sessionId);
        dest.writeString(redirectUrl);
        dest.writeString(deviceId);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(jobTitle);
        dest.writeString(companyName);
        dest.writeString(orgDomain);
        dest.writeString(inviteCode);
        dest.writeString(promoCode);
        dest.writeString(planId);
        dest.writeString(timeZone);
        dest.writeString(locale);
        dest.writeString(logoPath);
        dest.writeString(referenceId);
        dest.writeString(uniqueId);
        dest.writeInt(source);
        dest.writeByte((byte) (newUser ? 1 : 0));
        dest.writeByte((byte) (internalUser ? 1 : 0));
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (autoSignedIn ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SignupData> CREATOR = new Creator<SignupData>() {
        @Override
        public SignupData createFromParcel(Parcel in) {
            return new SignupData(in);
        }

        @Override
        public SignupData[] newArray(int size) {
            return new SignupData[size];
        }
    };

    /** A Google sign-up's id token (kept as the redirect url, as on the sign-in data). */
    public String getIdToken() {
        return getRedirectUrl();
    }

    /** An Apple sign-up's authorization code (kept as the device id, as on the sign-in data). */
    public String getAuthCode() {
        return getDeviceId();
    }

    public String getVerificationId() {
        return getSessionId();
    }
}
