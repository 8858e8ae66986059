package phone;

import android.text.TextUtils;

/**
 * A phone number as the phone field edits it: the country calling code and the national number,
 * written out in E.164 form (+ then digits) for sign-in and invitations.
 */
public final class PhoneNumber {
    private final int countryCode;
    private final String nationalNumber;

    public PhoneNumber(int countryCode, String nationalNumber) {
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber == null ? "" : nationalNumber.replaceAll("[^0-9]", "");
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(nationalNumber);
    }

    /** "+" country code and national number, without separators. */
    public String getE164() {
        return "+" + countryCode + nationalNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneNumber)) {
            return false;
        }
        PhoneNumber other = (PhoneNumber) o;
        return countryCode == other.countryCode && nationalNumber.equals(other.nationalNumber);
    }

    @Override
    public int hashCode() {
        return 31 * countryCode + nationalNumber.hashCode();
    }

    @Override
    public String toString() {
        return getE164();
    }
}
