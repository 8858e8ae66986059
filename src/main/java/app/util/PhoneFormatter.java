package app.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.contacts.ContactItem;

import app.model.User;

import tc.f_2;
import tc.k_2;

public final class PhoneFormatter {

    /**
     * Returns international format when parsing succeeds and the number passes the check.
     * Otherwise, including on any exception, the input comes back unchanged.
     */
    @Nullable
    public static String formatPhoneNumber(String phone) {
        String formatted = phone;
        try {
            final f_2 phoneUtil = f_2.v();
            final k_2 phoneNumber = phoneUtil.W(phone, null);
            if (phoneUtil.I(phoneNumber)) {
                formatted = phoneUtil.m(phoneNumber, f_2.b_2.INTERNATIONAL);
            }
        } catch (Exception ex){
            //in case NOT a parse-able string
        }

        return formatted;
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
