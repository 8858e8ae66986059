package app.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.contacts.ContactItem;

import app.model.User;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public final class PhoneFormatter {

    /**
     * Returns international format when parsing succeeds and the number passes the check.
     * Otherwise, including on any exception, the input comes back unchanged.
     */
    @Nullable
    public static String formatPhoneNumber(String phone) {
        String formatted = phone;
        try {
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, null);
            if (phoneUtil.isValidNumber(phoneNumber)) {
                formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception ex){
            //in case NOT a parse-able string
        }

        return formatted;
    }

    /**
     * A number in E.164 form, as sign-in sends it: international, or of the device's country.
     * A text that does not parse comes back unchanged.
     */
    public static String toE164(String phone) {
        try {
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            return phoneUtil.format(phoneUtil.parse(phone, Locale.getDefault().getCountry()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException ex) {
            return phone;
        }
    }

    /** A number as shown: international format when it parses; null or empty stays as it is. */
    @Nullable
    public static String format(String phone) {
        return TextUtils.isEmpty(phone) ? phone : formatPhoneNumber(phone);
    }

    @Nullable
    public static String formatPhoneField(ContactItem contactItem) {
        String phoneNumber = contactItem.getPhoneNumber();
        // Null or empty numbers are returned as they are, without formatting.
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }

    @Nullable
    public static String formatUserPhone(User user) {
        String phoneNumber = user.getPhoneNumber();
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }
}
