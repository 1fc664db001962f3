package oracle.apmaas.agent.instrumentation.util;

/**
 * Utility class for string checks and conversions.
 *
 */
public class StringUtil {

    /**
     * @return true for null and for the empty string; blanks are not empty
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * @return the bytes as lower-case hex digits, two per byte, or null for null bytes
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first. The & 0xF masks undo sign extension, so byte -1 gives "ff" and
            // byte 10 gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
