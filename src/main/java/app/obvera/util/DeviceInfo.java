/*
 * Builds human-readable device labels from the Android build brand and model, and answers a few
 * device questions: a Bundle of version, country and phone names, a display name for a wearable
 * model code, whether the phone is in a fixed subscription list, and a label for a camcorder
 * quality constant. Phone names are decoded brand by brand from the model string. Results are
 * memoised in static fields, so each process works them out at most once per variant. A
 * subscriptionState tri-state caches the subscription answer in the same way. Any exception while
 * slicing a model string falls back to a generic brand-and-model label.
 */
package app.obvera.util;

import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

public class DeviceInfo {

    /**
     * Cache for the detailed phone name, the one with the region and raw model appended. It stays
     * null until the first detailed call, and it is static, so it lasts for the life of the class.
     */
    private static String cachedDisplayName;
    /**
     * Cache for the short phone name. Some brands fill it together with cachedDisplayName because
     * their short and detailed names are the same.
     */
    private static String cachedFallbackName;
    /**
     * Tri-state memo for isSubscriptionDevice: 0 means not yet computed, 1 means yes, -1 means no.
     */
    private static int subscriptionState;

    public enum MediaType {audio, image, video }

    /**
     * Collects the four device descriptors under fixed keys. phone_name holds the detailed label
     * and phone_type holds the short one, so together these calls fill both phone-name caches.
     */
    public static Bundle buildInfoBundle()
    {
       	Bundle info = new Bundle();
    	info.putString("android", getAndroidVersion());
    	// The country is rendered in US English whatever the device language is, so a German
    	// locale still yields "Germany".
    	info.putString("country", Locale.getDefault().getDisplayCountry(Locale.US));
    	info.putString("phone_name", getPhoneName(true));
    	info.putString("phone_type", getPhoneName(false));
    	return info;
    }
    
    public static String getAndroidVersion()
    {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Produces a marketing-style name from Build.BRAND and Build.MODEL. A true flag asks for
     * region and raw model details; false asks for the short name. Each flag value has its own
     * cache, checked first.
     */
    public static String getPhoneName(boolean detailed)
    {
        if (detailed && (cachedDisplayName != null)) return cachedDisplayName;
        if (!detailed && (cachedFallbackName != null)) return cachedFallbackName;

        // This "brand • model" label is returned for unknown brands and whenever decoding throws,
        // for example when a model string is too short for a substring call.
        String fallbackName = Build.BRAND + " \u2022 " + Build.MODEL;
        String phoneName;

        try
        {
            // String switches are case-sensitive, so each brand spelling needs its own case label,
            // as with xiaomi, Xiaomi and Redmi below.
            switch (Build.BRAND)
            {
                case "Verizon":
                case "samsung":
                    // Model code layout: "SM-" + series letter + two digit model + variant digit + region suffix
                    String series = Build.MODEL.substring(3, 4);
                    // Worked example for "SM-G986U1": series "G" gives "S", model "98" makes it
                    // "S20", and variant "6" with a non-F series makes it "S20+ 5G".
                    String model = Build.MODEL.substring(4, 6);
                    String variant = Build.MODEL.substring(6, 7);

                    switch (series)
                    {
                        case "G":           phoneName = "S"; break;
                        case "N":           phoneName = "Note"; break;
                        // Foldables get their full family name here, so the model switch below
                        // skips its suffix for series F on codes 90, 70 and 91.
                        case "F":           phoneName = (model.equals("91")) ? "Z Fold 2" : (model.equals("90")) ? "Fold" : "Z Flip"; break;
                        case "T":           phoneName = "Tab A"; break;
                        // An unrecognised series letter is used as the name prefix, e.g. "A".
                        default:            phoneName = series;
                    }

                    switch (model)
                    {
                        case "99":          phoneName += "21"; break;
                        case "98":          phoneName += "20"; break;
                        case "78":          phoneName += "20 FE"; break;
                        case "97":          phoneName += "10"; if (series.equals("G")) phoneName += variant.equals("0") ? "e" : ""; break;
                        case "96":          phoneName += "9"; break;
                        case "95": case "81":
                        case "53":          phoneName += "8"; break;
                        case "93":          phoneName += "7"; break;
                        case "90":          if (!series.equals("F")) phoneName += series.equals("G") ? "5" : "90"; break;
                        case "70":          if (!series.equals("F")) phoneName += "70"; break;
                        case "73":          phoneName += "8+"; break;
                        case "60":          phoneName += "6"; break;
                        case "77":          phoneName += "10 Lite"; break;
                        case "92":          phoneName += series.equals("G") ? "6" : "9 2018"; break;
                        case "75":          phoneName += "7 2018"; break;
                        case "72":          phoneName += "7 2017"; break;
                        case "71":          phoneName += variant.equals("5") ? "71" : "7 2016"; break;
                        case "52":          phoneName += "5 2017"; break;
                        case "51":          if (!series.equals("T")) phoneName += variant.equals("5") ? "51" : "5 2016"; break;
                        case "33":          phoneName += "3 2017"; break;
                        // Cases 61 and 57 assign instead of appending, replacing the series prefix
                        // with a complete name.
                        case "61":          phoneName = series.equals("G") ? "J7 Prime" : "J6+"; break;
                        case "57":          phoneName = "J5 Prime"; break;
                        case "91":          if (!series.equals("F")) phoneName += variant.equals("5") ? "91" : "4 2014"; break;
                        // Unlisted two-digit codes are appended as they are, so series "A" with
                        // model "50" becomes "A50".
                        default:            phoneName += model;
                    }

                    switch (variant)
                    {
                        // Variant digits add tier suffixes. For "5", only the G and N series get
                        // "+". A variant with no case, such as "0", adds nothing.
                        case "5":           phoneName += series.equals("G") || series.equals("N") ? "+" : ""; break;
                        case "6":           phoneName += series.equals("F") ? " 5G" : "+ 5G"; break;
                        case "7":           phoneName += series.equals("A") ? "s" : " 5G"; break;
                        case "8":           phoneName += " Ultra 5G"; break;
                        case "1":           phoneName += " 5G"; break;
                        case "2":           phoneName += " Active";
                    }

                    if (detailed)
                    {
                        // Everything after the seventh character is the region suffix, e.g. "U1"
                        // from "SM-G986U1". A model of exactly seven characters gives "", which
                        // matches no region.
                        variant = Build.MODEL.substring(7);

                        switch (variant)
                        {
                            case "F":
                            case "FN":                  phoneName += " (Europe)"; break;
                            case "U":                   phoneName += " (US)"; break;
                            case "U1":                  phoneName += " (US Unlocked)"; break;
                            case "0":                   phoneName += " (China)"; break;
                            case "K": case "L": case "N":
                            case "S":                   phoneName += " (Korean)"; break;
                            case "W":                   phoneName += " (Canada)"; break;
                            case "V":                   phoneName += " (Verizon)"; break;
                            case "G":
                            case "M":                   phoneName += " (Latin America)"; break;
                            case "I":                   phoneName += " (Asia, Australia)"; break;
                            case "FD":
                            case "DS":                  phoneName += " (Global Dual-SIM)"; break;
                            case "A":                   phoneName += " (AT&T)"; break;
                            case "P":                   phoneName += " (Sprint)"; break;
                            case "T":                   phoneName += " (T-Mobile)"; break;
                            case "R4":                  phoneName += " (US Cellular)"; break;
                        }
                    }
                    break;
                case "Nokia":
                    // Only one exact Nokia model gets a specific name; every other Nokia model
                    // shares the bare brand label.
                    if (Build.MODEL.equals("TA-1027")) phoneName = "Nokia 5 2017"; else phoneName = "Nokia";
                    break;
                case "ZTE":
                    if (Build.MODEL.equals("Z971")) phoneName = "ZTE BLADE SPARK 2017"; else phoneName = "ZTE";
                    break;
                case "vivo":
                    phoneName = "Vivo";
                    // substring(5) throws for models under five characters, which sends them to
                    // the fallback name.
                    switch (Build.MODEL.substring(5))
                    {
                        case "1723":                phoneName += " V9 2018"; break;
                    }
                    break;
                case "OPPO":
                    phoneName = "Oppo";
                    switch (Build.MODEL)
                    {
                        case "CPH1707":             phoneName += " R11 2017"; break;
                        case "CPH1721":             phoneName += " R11s Plus 2017";  break;
                        case "CPH1823":             phoneName += " F9 2018"; break;
                        case "CPH1877":             phoneName += " RX17 Pro 2018"; break;
                    }
                    break;
                // Xiaomi-family names need no decoding, so both caches are filled with the same
                // string and the method returns early, skipping the detail suffix at the end.
                case "xiaomi": case "Xiaomi": case "Redmi":
                    cachedFallbackName = "Xiaomi " + Build.MODEL;
                    cachedDisplayName = cachedFallbackName;
                    return cachedDisplayName;
                case "lge":
                    phoneName = "LG";
                    // Compares characters 3 to 5 of the model, so at least six characters are
                    // needed; unmatched codes leave just "LG".
                    switch (Build.MODEL.substring(3, 6))
                    {
                        case "G82":         phoneName += " G8 ThinQ"; break;
                        case "820":         phoneName += " G8 ThinQ"; break;
                        case "G71":         phoneName += " G7 ThinQ"; break;
                        case "H87":         phoneName += " G6"; break;
                        case "H85":         phoneName += " G5"; break;
                        case "V45": case "V50": phoneName += " V50 ThinQ 5G"; break;
                        case "V40":         phoneName += " V40 ThinQ"; break;
                        case "Q71":         phoneName += " Q Stylus"; break;
                        case "H93": case "LS9": case "US9": case "VS9": phoneName += " V30"; break;
                        case "-G6":         phoneName += " G6"; break;
                    }
                    break;
                // The raw model is used as the name for both flag values and returned before the
                // common suffix logic.
                case "motorola": case "htc":
                    cachedFallbackName = Build.MODEL;
                    cachedDisplayName = cachedFallbackName;
                    return cachedFallbackName;
                case "HONOR":
                    phoneName = "Honor";
                    // The first three characters of the model identify the device; unmatched
                    // prefixes leave "Honor".
                    switch (Build.MODEL.substring(0, 3))
                    {
                        case "COL":         phoneName += " 10"; break;
                        case "STF":         phoneName += " 9"; break;
                        case "JSN":         phoneName += " 8X"; break;
                    }
                    break;
                case "HUAWEI":
                    phoneName = "Huawei";
                    switch (Build.MODEL.substring(0, 3))
                    {
                        case "BLA":         phoneName += " Mate 10 Pro"; break;
                        case "RNE":         phoneName += " Mate 10 lite"; break;
                        case "LYA":         phoneName += " Mate 20 Pro"; break;
                        case "EVR":         phoneName += " Mate 20 X"; break;
                        case "ELE":         phoneName += " P30"; break;
                        case "MAR":         phoneName += " P30 Lite"; break;
                        case "ELS":         phoneName += " P40 Pro"; break;
                        case "EML":         phoneName += " P20"; break;
                        case "NEO":         phoneName += " Mate RS Porsche Design"; break;
                        case "LIO":         phoneName += " Mate 30 Pro"; break;
                        case "TAS":         phoneName += " Mate 30"; break;
                        case "INE":         phoneName += " nova 3i"; break;
                        case "VOG":         phoneName += " P30 Pro"; break;
                        case "VTR":         phoneName += " P10"; break;
                        case "ANE":         phoneName += " P20 Lite"; break;
                        case "WAS":         phoneName += " P10 lite"; break;
                        case "VNS":         phoneName += " P9 lite"; break;
                        case "SNE":         phoneName += " Mate 20 lite"; break;
                        case "STK":         phoneName += " Y9 Prime 2019"; break;
                        case "POT":         phoneName += " P Smart 2019"; break;
                        case "PAR":         phoneName += " nova 3"; break;
                        case "HMA":         phoneName += " Mate 20"; break;
                        case "COL":         phoneName += " Honor 10"; break;
                        // This case assigns rather than appends, so the result is "Honor 20" with
                        // no "Huawei" prefix.
                        case "YAL":         phoneName = "Honor 20"; break;
                        case "CLT":         phoneName += " P20 Pro"; break;
                        case "LDN":         phoneName += " Y7 2018"; break;
                        case "PRA":         phoneName += " P8 Lite 2017"; break;
                        case "GRA":         phoneName += " P8 2015"; break;
                    }
                    break;
                case "Sony": case "docomo":
                    phoneName = "Sony";
                    switch (Build.MODEL)
                    {
                        case "F8331":               phoneName += " Xperia XZ 2016"; break;
                        case "SO-05K":              phoneName += " Xperia XZ2 Compact (Japan)"; break;
                    }
                    break;
                case "asus":
                    phoneName = "ASUS";
                    switch (Build.MODEL.substring(5))
                    {
                        case "X01BDA":              phoneName += " Zenfone Max Pro"; break;
                        case "X00DD":               phoneName += " Zenfone 3 Max 2016"; break;
                        case "X00LD":               phoneName += " Zenfone 4 Selfie 2017"; break;
                    }
                    break;
                case "OnePlus":
                    phoneName = "OnePlus";
                    // Removes the seven-letter "ONEPLUS" prefix plus one separator character, so
                    // "ONEPLUS A6013" is matched as "A6013".
                    String code = Build.MODEL.startsWith("ONEPLUS") ? Build.MODEL.substring(8) : Build.MODEL;
                    switch (code)
                    {
                        case "HD1900": case "HD1901": case "HD1903": case "HD1907":
                                                phoneName += " 7T"; break;
                        case "HD1913": case "HD1911": case "HD1910":
                                                phoneName += " 7T Pro"; break;
                        case "GM1910":
                        case "GM1917": case "GM1911": case "GM1913": case "GM1915":
                                                phoneName += " 7 Pro"; break;
                        case "GM1900": case "GM1901":
                                                phoneName += " 7"; break;
                        case "IN2013": case "IN2011": case "IN2017":
                                                phoneName += " 8"; break;
                        case "IN2020": case "IN2025": case "IN2023": case "IN2021":
                                                phoneName += " 8 Pro"; break;
                        case "A6013":
                        case "A6010":
                                                phoneName += " 6T"; break;
                        case "A6003": case "A6000":
                                                phoneName += " 6"; break;
                        case "A5010": case "A5003":
                                                phoneName += " 5T"; break;
                        case "A5000":
                                                phoneName += " 5"; break;
                    }
                    break;
                case "google":
                    // Google models are used verbatim after the brand and cached for both flag
                    // values.
                    phoneName = "Google " + Build.MODEL;
                    cachedFallbackName = phoneName;
                    cachedDisplayName = cachedFallbackName;
                    return cachedFallbackName;
                // Unknown brands cache the fallback label in both fields, so later calls with
                // either flag return it straight away.
                default:
                    cachedFallbackName = fallbackName;
                    cachedDisplayName = fallbackName;
                    return fallbackName;
            }
        }
        catch (Exception e)
        {
            // A failure caches the fallback for both flag values, so a bad model string is not
            // decoded again on later calls.
            cachedFallbackName = fallbackName;
            cachedDisplayName = fallbackName;
            return fallbackName;
        }

        // On the decoded paths only the cache for the requested flag is filled. The detailed form
        // appends the raw model, so "SM-G986U1" becomes "S20+ 5G (US Unlocked) (SM-G986U1)", while
        // the short form stays "S20+ 5G".
        if (detailed)
        {
            phoneName = phoneName + " (" + Build.MODEL + ")";
            cachedDisplayName = phoneName;
        }
        else cachedFallbackName = phoneName;

        return phoneName;
    }

    /**
     * Percent-encodes only "+" and "&", so "S20+ 5G (AT&T)" becomes "S20%2B 5G (AT%26T)". Spaces,
     * parentheses and the bullet are left as they are.
     */
    public static String getEncodedPhoneName(boolean detailed)
    {
        return getPhoneName(detailed).replace("+", "%2B").replace("&", "%26");
    }

    /**
     * Maps a wearable model code to a product name by its fifth and sixth characters and its
     * seventh character. Codes shorter than seven characters, and unmatched codes, are returned
     * unchanged.
     */
    public static String getWearableName(String model, boolean detailed)
    {
        String wearableName = "";
        if (model.length() < 7) return model;
        String deviceName = model.substring(4, 6);
        String variant = model.substring(6, 7);

        switch (deviceName)
        {
            // Size suffixes appear only in detailed mode. These cases break out so that the LTE
            // check at the end can still apply.
            case "84": wearableName = "Watch3" + (detailed ? " 45mm" : ""); break;
            case "85": wearableName = "Watch3" + (detailed ? " 41mm" : ""); break;
            case "80": wearableName = "Watch" + (detailed ? " 46mm" : ""); break;
            case "81": wearableName = "Watch" + (detailed ? " 42mm" : ""); break;
            case "82": wearableName = "Active2" + (detailed ? " 44mm" : ""); break;
            case "83": wearableName = "Active2" + (detailed ? " 40mm" : ""); break;
            // Cases that return directly never get the LTE suffix, even when the variant is "5".
            case "50": return "Active";
            case "76": wearableName = "Gear S3" + (detailed ? " Frontier" : ""); break;
            case "77": wearableName = "Gear S3" + (detailed ? " Classic" : ""); break;
            case "75": return "Gear S";
            case "72": return "Gear S2";
            // In detailed mode, variants 0, 2 and 5 choose a sub-model. Any other variant, and
            // every non-detailed call, gives plain "Gear S2".
            case "73": if (detailed)
                       {
                           switch (variant)
                           {
                               case "0": return "Gear S2" + " 3G";
                               case "2": return "Gear S2" + " Classic";
                               case "5": return "Gear S2" + " Classic 3G";
                           }
                       }
                       return "Gear S2";
            case "38": return "Gear 2" + (variant.equals("1") ? " Neo" : "");
            case "37": return "Fit" + (variant.equals("5") ? "-e" : "");
            case "36": return "Gear Fit2" + (variant.equals("5") ? " Pro" : "");
            case "60": return "Gear Sport";
            default:return model;
        }

        // Example: "SM-R845F" gives deviceName "84" and variant "5", so the detailed result is
        // "Watch3 45mm LTE" and the short result is "Watch3".
        return wearableName + (detailed ? (variant.equals("5") ? " LTE" : "") : "");

    }

    /**
     * Reports whether this phone is in a fixed list of models. The answer is computed once and
     * then served from subscriptionState.
     */
    public static boolean isSubscriptionDevice()
    {
        // The state is set to 1 before checking, so the true returns below leave "yes" cached;
        // every path that does not return true falls through and stores -1.
        if (subscriptionState != 0) return (subscriptionState > 0);
        else subscriptionState = 1;

        try
        {
            switch (Build.BRAND)
            {
                case "google":
                    switch (Build.MODEL)
                    {
                        case "Pixel 5":
                        case "Pixel 4 XL": return true;
                    }
                    break;
                case "Verizon":
                case "samsung":
                    // Every Samsung model starting with "SM-F" qualifies. Other Samsung models are
                    // compared by their first seven characters.
                    if (Build.MODEL.startsWith("SM-F")) return true;
                    // The length check keeps substring(0, 7) from throwing on short model strings.
                    if (Build.MODEL.length() < 7) break;
                    switch (Build.MODEL.substring(0, 7))
                    {
                        case "SM-N986":
                        case "SM-N985":
                        case "SM-N981":
                        case "SM-G986":
                        case "SM-G996":
                        case "SM-G998":
                        case "SM-G988": return true;
                    }
            }
        }
        catch (Exception e)
        {
            // An exception logs the brand and model and then its message; the method still caches
            // and returns false.
            BillingDiagnostics.logMessage("showSubscription(): " + Build.BRAND + " " + Build.MODEL);
            BillingDiagnostics.logException(e.getMessage(), e);
        }

        subscriptionState = -1;
        return false;
    }

    /**
     * Converts a CamcorderProfile quality constant to a label with its class and pixel size.
     * Time-lapse and high-speed constants get their own labels, and any other code, such as
     * QUALITY_HIGH, gives "NON".
     */
    public static String getVideoModeName(int videoCode)
    {
        switch (videoCode)
        {
            case CamcorderProfile.QUALITY_480P:             return "SD 720x480";
            case CamcorderProfile.QUALITY_720P:             return "HD 1280x720";
            case CamcorderProfile.QUALITY_1080P:            return "FHD 1920x1080";
            case CamcorderProfile.QUALITY_2160P:            return "UHD 3840x2160";
            case CamcorderProfile.QUALITY_TIME_LAPSE_480P:  return "SD Time-lapse 720x480";
            case CamcorderProfile.QUALITY_TIME_LAPSE_720P:  return "HD Time-lapse 1280x720";
            case CamcorderProfile.QUALITY_TIME_LAPSE_1080P: return "FHD Time-lapse 1920x1080";
            case CamcorderProfile.QUALITY_TIME_LAPSE_2160P: return "UHD Time-lapse 3840x2160";
            case CamcorderProfile.QUALITY_HIGH_SPEED_480P:  return "SD High speed 720x480";
            case CamcorderProfile.QUALITY_HIGH_SPEED_720P:  return "HD High speed 1280x720";
            case CamcorderProfile.QUALITY_HIGH_SPEED_1080P: return "FHD High speed 1920x1080";
            case CamcorderProfile.QUALITY_HIGH_SPEED_2160P: return "UHD High speed 3840x2160";
            default:                                        return "NON";
        }
    }
}
