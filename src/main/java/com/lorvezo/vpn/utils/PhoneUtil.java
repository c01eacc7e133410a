/*
 * Validates and normalises phone numbers with libphonenumber, treating a leading "00" as the
 * international "+" prefix. The static block loads the geocoder and carrier mapper singletons when
 * the class loads.
 */
package com.lorvezo.vpn.utils;

import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

public class PhoneUtil {
    public static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    static {
        PhoneNumberOfflineGeocoder.getInstance();
        PhoneNumberToCarrierMapper.getInstance();
    }

    public static boolean isValid(String phoneNumber, String isoCountryCode) {
        if (StringUtil.isEmpty(phoneNumber, isoCountryCode)) {
            return false;
        }
        // A "000" prefix is refused before the 00-to-plus rewrite could turn it into "+0".
        if (phoneNumber.startsWith("000")) {
            return false;
        }
        try {
            if (phoneNumber.startsWith("00")) {
                phoneNumber = "+" + phoneNumber.substring(2);
            }
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, isoCountryCode);
            String nationalNumberStr = number.getNationalNumber() + "";
            // National numbers under five digits are refused before the library check; any parse
            // error ends in false.
            if (nationalNumberStr.length() < 5)
                return false;
            return phoneNumberUtil.isValidNumber(number);
        } catch (Exception ex) {
        }
        return false;
    }

    public static String formatE164(String phoneNumber, String isoCountryCode) {
        if (phoneNumber == null) {
            return "";
        }
        try {
            String parsable = phoneNumber;
            if (phoneNumber.startsWith("00")) {
                parsable = "+" + phoneNumber.substring(2);
            }
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(parsable, isoCountryCode);
            // Output is "00" plus country code plus national digits, so "0033 123456789" gives
            // "0033123456789"; null gives "" and a parse failure returns the input unchanged.
            return "00"+number.getCountryCode()+number.getNationalNumber();
        } catch (Exception ex) {
        }
        return phoneNumber;
    }
}
