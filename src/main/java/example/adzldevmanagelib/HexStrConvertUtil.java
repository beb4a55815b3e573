package example.adzldevmanagelib;

/**
 * Byte helpers for device MAC addresses.
 */
public class HexStrConvertUtil {

    public static boolean ArrayEquals(byte[] a, byte[] b) {
        // True when both arrays are null, false when only one is.
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Two upper-case hex digits a byte, e.g. {0x00, (byte)0xAB} gives "00AB".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0..255, so (byte)0xAB prints "AB" and
            // not a sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
