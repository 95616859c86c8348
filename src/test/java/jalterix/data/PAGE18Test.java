/*
 * Builds an 80-byte page by hand from the field positions in page18.def and checks that PAGE18
 * decodes its text fields and UID. number writes a big-endian value into the header field of a
 * key, text places a string in the free area and points an offset field and a length field at it,
 * and page() lays out the fields in order from byte 26.
 */
package jalterix.data;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

import jalterix.Device;

public class PAGE18Test {
    final byte[] page = new byte[80];
    final Properties def = new Properties();
    int at = 26;  // after the two-byte header and the twelve two-byte fields

    /**
     * Writes the low length bytes of value, last byte first; for example, 26 in a two-byte field
     * becomes 0x00 0x1A.
     */
    void number(String key, int value) {
        String[] field = def.getProperty(key).split(",");
        // Offsets in the definition file count from byte 2.
        int offset = 2 + Integer.parseInt(field[0]), length = Integer.parseInt(field[1]);
        for (int i = length - 1; i >= 0; i--, value >>= 8) page[offset + i] = (byte) value;
    }
    /**
     * For example, CTRL-A goes to bytes 26 to 31 and at moves to 32 for the next field.
     */
    void text(String offsetKey, String lengthKey, String text, int fieldLength, char pad) {
        number(offsetKey, at);
        number(lengthKey, fieldLength);
        for (int i = 0; i < fieldLength; i++) page[at + i] = (byte) (i < text.length() ? text.charAt(i) : pad);
        at += fieldLength;
    }
    byte[] page() throws Exception {
        // Loaded before any text call, because number reads the field positions from it.
        def.load(PAGE18.class.getResourceAsStream("page18.def"));
        text("controllernamestartingoffset", "controllernamecurrentlength", "CTRL-A", 6, ' ');
        // NUL padding as well as space padding checks that both are trimmed; String.trim removes
        // both characters.
        text("modelstringstartingoffset", "modelstringmaximumlength", "Model X", 12, '\0');
        text("vendornamestringstartingoffset", "vendornamestringmaximumlength", "Vendor", 10, ' ');
        text("logostringstartingoffset", "logostringmaximumlength", "Logo", 8, '\0');
        text("ControllerUniqueIdentifierStartingOffset", "ControllerUniqueIdentifierMaximumLength", "A1B2", 4, ' ');
        text("BinaryAppendFileIDStartingOffset", "BinaryAppendFileIDLength", "FW-1.2", 8, ' ');
        return page;
    }

    @Test public void decodesThePage() throws Exception {
        PAGE18 p = new PAGE18(page(), new Device());
        assertEquals("CTRL-A", p.getControllerName());
        assertEquals("Model X", p.getModelName());
        assertEquals("Vendor", p.getVendorName());
        assertEquals("Logo", p.getLogoName());
        assertEquals("FW-1.2", p.getAppendFileId());
        // The bytes A, 1, B, 2 (0x41, 0x31, 0x42, 0x32) read as one big-endian number.
        assertEquals(0x41314232L, p.getUID());
        assertEquals("A1B2", p.getUIDName());
    }
}
