/*
 * Stand-in for the Bluetooth RFID stick reader (a paired device named "LF" and 8 more characters),
 * which this machine does not have. For each tag it reads it sends one ":TYPE=VALUE" record ending
 * in CR LF over its serial link, the ID encoded as the reader encodes it: FDXB and HDX send the
 * 64-bit ISO 11784 animal ID (animal flag, 10-bit country, 38-bit national number) as its 8 bytes
 * least significant first; FDXM sends the national number in bytes 0-4 and the three country
 * letters in bytes 5-7; ID64 sends the ID as it is. The stick only sends.
 */
package galrinex.devices;

import java.io.IOException;
import java.io.OutputStream;

public class RfidStick {

    private final OutputStream toApp;

    public RfidStick(OutputStream toApp) {
        this.toApp = toApp;
    }

    /**
     * Reads a tag of the given type whose ID reads as id: "528123456789012" (country, then the
     * national number in 12 digits) for FDXB and HDX, "ABC000123456789" for FDXM.
     */
    public void read(String type, String id) throws IOException {
        String value = id;
        if (type.equals("FDXB") || type.equals("HDX"))
            value = bytesLeastFirst(1L << 63 | Long.parseLong(id.substring(0, 3)) << 38 | Long.parseLong(id.substring(3)));
        else if (type.equals("FDXM"))
            value = bytesLeastFirst(Long.parseLong(id.substring(3)) | (long) id.charAt(0) << 40 | (long) id.charAt(1) << 48 | (long) id.charAt(2) << 56);
        toApp.write((":" + type + "=" + value + "\r\n").getBytes());
        toApp.flush();
    }

    private static String bytesLeastFirst(long value) {
        return String.format("%016X", Long.reverseBytes(value));
    }
}
