/*
 * Holds app-wide constants: scan timings, broadcast action strings, OTA feed locations, lock error
 * codes with a reverse lookup, values chosen by build flavour, and one-byte lock-state payloads.
 * The OTA path strings are compile-time constants because the Retrofit @GET annotations in the
 * service interfaces read them. The base URL instead comes from a system property read once when
 * the class initialises, so changing the property later has no effect.
 */
package lock.smart.com.smartlock.model;

import com.idevicesinc.sweetblue.utils.Interval;

import java.math.BigInteger;

import lock.smart.com.smartlock.BuildConfig;

public class Constants {

    /**
     * Lock specific constants (all).
     */
    public static final int POST_SCAN_PERIOD = 15000;
    /**
     * SweetBlue Interval values; both the normal and the authentication scan time out after 25
     * seconds.
     */
    public static final Interval SCAN_TIMEOUT = Interval.secs(25.0);
    public static final Interval SCAN_TIMEOUT_AUTHENTICATION = Interval.secs(25.0);

    /**
     * The lock intent tag used during smart lock business logic.
     */
    private static final String INTENT_PATH = "lock.smart.com.smartlock.";

    /**
     * These three actions are plain literals and do not use INTENT_PATH, unlike the OTA actions
     * below.
     */
    public static final String CONNECT_AUTO = "com.lock.autoConnect";
    public static final String LOCK_OUT_RANGE = "com.lock.lockOutlange";
    public static final String UNLOCK_INRANGE = "com.unlock.out_Range";

    /**
     * Android intent listening tags. Uses for state changes etc.
     *
     */
    public static final String OTA_FINISH = Constants.INTENT_PATH + "OTA_FINISH";
    public static final String OTA_FAIL = Constants.INTENT_PATH + "OTA_FAIL";
    public static final String OTA_MESSAGE = Constants.INTENT_PATH + "OTA_MESSAGE";
    /**
     * The value ends in PROGRESS rather than OTA_PROGRESS, and OTA_NO_UPDATE_AVAILABLE likewise
     * drops the OTA_ prefix, so senders and receivers must share these constants rather than
     * rebuild the text from the names.
     */
    public static final String OTA_PROGRESS = Constants.INTENT_PATH + "PROGRESS";
    public static final String OTA_CONNECTION_MESSAGE = Constants.INTENT_PATH + "OTA_CONNECTION_MESSAGE";
    public static final String OTA_CHANGE_UPDATE_BUTTON = Constants.INTENT_PATH + "OTA_CHANGE_UPDATE_BUTTON";
    public static final String OTA_ERROR_HANDLE = Constants.INTENT_PATH + "OTA_ERROR_HANDLE";
    public static final String OTA_NO_UPDATE_AVAILABLE = Constants.INTENT_PATH + "NO_UPDATE_AVAILABLE";

    /**
     * OTA API end point info file name
     */
    public static final String INFO_FILE_NAME = "info.xml";


    /**
     * OTA XML URL ENDPOINTS. The system property lock.ota.base_url points the feed elsewhere.
     */
    public static final String XML_OTA_UPDATE_BASE_URL =  System.getProperty("lock.ota.base_url", "https://ota-cloud.example/brand/brand-one/life_lock/");
    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL, which must end
     * with a slash for its last segment to be kept.
     */
    public static final String XML_OTA_UPDATE_URL_PATH = "device_updates/lsl.xml";
    public static final String XML_OTA_b0_DEBUG_PATH = "device_updates/lsl-debug-b0.xml";
    public static final String XML_OTA_DEBUG_PATH = "device_updates/lsl-debug.xml";
    public static final String XML_OTA_BETA_UPDATE_URL_PATH = "device_updates/lsl-beta.xml";

    /**
     * The lock error handling enum. Contains smart lock error codes from the characteristic read, write, and notify.
     */
    public enum LockError {

        success (0x00),
        drawer_open (0x80),
        not_authenticated (0x81),
        authentication_failed (0x82),
        incorrect_length (0x83),
        no_challenge (0x84),
        authentication_limit_reached (0x85),
        battery_too_low (0x86),
        invalid_value (0x87),
        lock_jammed (0x88),
        operation_in_progress (0x89),
        lock_was_in_wrong_state (0x8A),
        ota_hash_fail (0x8B),
        ota_unknown_state (0x8C),
        ota_already_started (0x8D),
        unknown (0xff);

        public final int errorCode;

        LockError(int errorCode){
            this.errorCode = errorCode;
        }

        /**
         * A linear scan over the values; any code not listed, and 0xff itself, returns unknown.
         * The argument is compared as an int, so a byte from the lock must be made unsigned first:
         * 0x80 sign-extended is -128, matches nothing and gives unknown instead of drawer_open.
         */
        public static LockError getError(int errorCode){
            for (LockError error : LockError.values()){
                if (error.errorCode == errorCode)
                    return error;
            }
            return unknown;
        }

    }

    /**
     * The lock users enum.
     */
    public enum LockUsers {
        /**
         * toString is overridden to return lowercase text, so name() and toString() differ; e.g.
         * LIFE_STYLE_LOCK prints as lifestylelock.
         */
        CRAFTSMAN{
            @Override
            public String toString() {
                return "craftsman";
            }
        },
        LIFE_STYLE_LOCK{
            @Override
            public String toString() {
                return "lifestylelock";
            }
        }
    }

    /**
     * Build flavour of the first brand.
     */
    public static final String CRAFTSMAN_FLAVOUR = "craftsman";

    /**
     * Build flavour of the second brand.
     */
    public static final String LIFESTYLE_FLAVOUR = "lifestyleLock";

    /**
     * Web page url of the built brand.
     */
    public static String getWebUrl() {
        // An exact, case-sensitive match against CRAFTSMAN_FLAVOUR; any other flavour,
        // LIFESTYLE_FLAVOUR included, gets the second value. getCompanyName and getFontName follow
        // the same rule.
        return BuildConfig.FLAVOR.equals(CRAFTSMAN_FLAVOUR) ? "https://www.brand-one.example/smart-lock" : "https://brand-two.example/";
    }

    /**
     * Company name of the built brand.
     */
    public static String getCompanyName() {
        return BuildConfig.FLAVOR.equals(CRAFTSMAN_FLAVOUR) ? "BrandOne" : "BrandTwo";
    }

    /**
     * Font name of the built brand.
     */
    public static String getFontName() {
        return BuildConfig.FLAVOR.equals(CRAFTSMAN_FLAVOUR) ? "fonts/Teko-Regular.ttf" : "fonts/Roboto-Regular.ttf";
    }

    /**
     * BigInteger.toByteArray returns the minimal two's-complement form, so each value here is a
     * one-byte array, e.g. 0x03 becomes {0x03}. LOCK_OR_UNLOCK and LOCK_STATE_LOCKED hold equal
     * contents but are separate arrays, so compare them with Arrays.equals rather than ==.
     */
    public static final byte[] LOCK_OR_UNLOCK = BigInteger.valueOf(0x00).toByteArray();
    public static final byte[] LOCK_STATE_LOCKED = BigInteger.valueOf(0x00).toByteArray();
    public static final byte[] LOCK_STATE_TIME_UNLOCK_CLOSED = BigInteger.valueOf(0x01).toByteArray();
    public static final byte[] LOCK_STATE_UNLOCKED_AUTOMATIC_LOCK = BigInteger.valueOf(0x02).toByteArray();
    public static final byte[] LOCK_STATE_UNLOCKED_MANUAL_LOCK = BigInteger.valueOf(0x03).toByteArray();

    public static final String BARCODE_SCANNER_URL = "https://play.google.com/store/apps/details?id=com.google.zxing.client.android&hl=en";



}
