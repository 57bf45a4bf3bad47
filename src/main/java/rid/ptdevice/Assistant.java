package rid.ptdevice;

public class Assistant
{
    /**
     * "0011AB" gives {0x00, 0x11, 0xAB}; two hex digits make one byte.
     */
    public static byte[] HexStringToBytes(String hex)
    {
        // An odd length drops the last digit; a non-hex pair throws NumberFormatException.
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++)
            ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return ret;
    }

    /**
     * Eight bytes from offset as a long; littleEndian puts the first byte in the lowest bits.
     */
    public static long ByteArrayToLong(byte[] buf, int offset, boolean littleEndian)
    {
        long ret = 0;
        for (int i = 0; i < 8; i++)
        {
            // The mask stops bytes above 0x7F from sign-extending into the high bits; offset + 8
            // must not pass the end of buf.
            long b = buf[offset + i] & 0xFF;
            ret |= littleEndian ? b << (i * 8) : b << ((7 - i) * 8);
        }
        return ret;
    }

    /**
     * The ISO 11785 FDX-B CRC: CRC-16/CCITT, least significant bit first (polynomial 0x8408), starting at 0.
     */
    public static int GetCrc16L(byte[] buf, int offset, int len)
    {
        int crc = 0;
        for (int i = offset; i < offset + len; i++)
        {
            // Masked for the same reason: a negative byte would set bits above 0xFF.
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        // Keeps the result in 0..0xFFFF.
        return crc & 0xFFFF;
    }
}
