/*
 * Static helpers without state: hex text to bytes and back, fixed-length byte arrays to unsigned
 * numbers in either byte order and back, half-up rounding for shown values, and the battery byte
 * as a percent.
 */
package lock.smart.com.smartlock.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteOrder;

/**
 * Byte, hex and number conversions for GATT values and progress display.
 */
public class Converter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF matters: byte 0xFF is -1, and -1 >>> 4 would be a huge index; masked, 255
            // >>> 4 is 15, giving 'F'.
            chars[i * 2] = HEX[(bytes[i] & 0xFF) >>> 4];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Two hex digits per byte, e.g. "0AFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        // An odd length leaves the last character unused, e.g. "0AF" gives {0x0A}.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
                    + Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * The low len bytes of the value, in the given byte order. For example 0x811c9dc5 with
     * LITTLE_ENDIAN and 4 gives C5 9D 1C 81.
     */
    public static byte[] bigIntegerToByteArray(BigInteger value, ByteOrder order, int len) {
        byte[] big = value.toByteArray();
        byte[] result = new byte[len];
        // toByteArray may add a leading sign byte: 0x811c9dc5 gives 00 81 1C 9D C5, and copying
        // from the end drops it. Shorter values keep leading zeros, e.g. 0x1F with len 2 gives 00
        // 1F.
        for (int i = 0; i < len && i < big.length; i++) {
            result[len - 1 - i] = big[big.length - 1 - i];
        }
        if (order == ByteOrder.LITTLE_ENDIAN) {
            reverse(result);
        }
        return result;
    }

    /**
     * Reads the bytes as an unsigned number in the given byte order.
     */
    public static BigInteger bigIntegerFromByteArray(byte[] bytes, ByteOrder order) {
        // Cloned so reversing does not change the caller's array.
        byte[] big = bytes.clone();
        if (order == ByteOrder.LITTLE_ENDIAN) {
            reverse(big);
        }
        // Signum 1 keeps a set high bit positive: {0xFF} gives 255, not -1.
        return new BigInteger(1, big);
    }

    private static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 66.666 with 2 gives 66.67.
     */
    public static double round(double value, int places) {
        // valueOf goes through the double's shortest text, so 2.675 rounds to 2.68.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The value rounded to two decimal places, as text, e.g. 33.3333 gives "33.33".
     */
    public static String roundDecimals(double value) {
        // Trailing zeros are not kept: 50 gives "50.0" and 33.3 gives "33.3".
        return String.valueOf(round(value, 2));
    }

    /**
     * The battery level in percent: the first byte, unsigned. 0 for null or empty data.
     */
    public static int batteryLevelConvertToInt(byte[] batteryLevel) {
        if (batteryLevel == null || batteryLevel.length == 0) {
            return 0;
        }
        // Masked so 0xC8 reads as 200 rather than -56.
        return batteryLevel[0] & 0xFF;
    }
}
