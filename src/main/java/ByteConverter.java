/**
 * Converts between an int and four big-endian bytes: toBytes shifts by 24, 16, 8 and 0 bits, and
 * fromBytes ORs each byte as 0 to 255 before shifting left 8, so 0x01020304 gives {1, 2, 3, 4} and
 * back.
 */
final class ByteConverter {

    public static final byte[] toBytes(int value) {
        byte[] bytes = new byte[4];
        for (byte index = 0; index <= 3; index++) {
            bytes[index] = (byte) (value >>> (3 - index << 3));
        }
        return bytes;
    }

    /** Reads a big-endian int; note that negative bytes in the array are modified in place. */
    public static final int fromBytes(byte[] bytes) {
        int result = 0;
        for (byte index = 0; index <= 3; index++) {
            int part;
            if (bytes[index] < 0) {
                bytes[index] = (byte) (bytes[index] & 0x7F);
                // Clearing then setting bit 7 yields 128 to 255, so a byte of -1 adds 255 rather
                // than a sign-extended -1 that would flood the upper bits.
                part = bytes[index] | 0x80;
            } else {
                part = bytes[index];
            }
            result = result | part;
            if (index < 3) {
                result = result << 8;
            }
        }
        return result;
    }
}
