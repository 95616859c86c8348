package tool;

import java.util.Arrays;

/**
 * Helpers to read fields out of a byte buffer.
 */
public class Tool {
    /**
     * get a copy of a range of bytes
     * @return the length bytes of source from offset on
     */
    public static byte[] getByte(byte[] source, int offset, int length) {
        return Arrays.copyOfRange(source, offset, offset + length);
    }

    /**
     * get an unsigned big-endian number
     * @return the number held in the length (1 to 8) bytes of source from offset on
     */
    public static long getLong(byte[] source, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (source[offset + i] & 0xFF);
        }
        return value;
    }
}
