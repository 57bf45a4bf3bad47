package rid.ptdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TTFParserTest {

    /** Feeds the stick's text to the parser and returns each record's ID as the app would read it. */
    private static List<String> read(String stickText) {
        List<String> ids = new ArrayList<>();
        new TTFParser() {
            @Override
            public void onReceive(String type, String value) {
                Object id = TTFParser.parseID(type, value);
                // A record whose ID cannot be read still adds an entry, as null, so list positions
                // match record order.
                ids.add(id == null ? null : id.toString());
            }
        }.input(stickText);
        return ids;
    }

    @Test
    public void stickRecordsBecomeAnimalIds() {
        // FDX-B: the eight AID bytes, least significant first: country 528, national 123456789012.
        // FDX-M: national 123456789 in bytes 0-4, country letters "ABC" in bytes 5-7.
        List<String> ids = read("noise:FDXB=141A99BE1C840080\r\n:FDXM=15CD5B0700414243\n:XYZ=1234\r");
        assertEquals(3, ids.size());
        assertEquals("528123456789012", ids.get(0));
        assertEquals("ABC000123456789", ids.get(1));
        assertNull(ids.get(2));
    }

    @Test
    public void fdxbFrameRoundTripsAndRejectsABadCrc() {
        // 0x2189 is the standard CRC-16/KERMIT check value for "123456789" (reflected CCITT
        // polynomial, initial value 0).
        assertEquals(0x2189, Assistant.GetCrc16L("123456789".getBytes(), 0, 9));
        ISO11784 tag = new ISO11784((short) 528, 123456789012L);
        BitArray frame = tag.CreateFDXB();
        ISO11784 parsed = ISO11784.ParseFDXB(frame);
        assertNotNull(parsed);
        assertEquals("528123456789012", parsed.toString());
        // The same frame read from one bit later: the header's zeros wrap around the end and its
        // one is bit 9.
        BitArray rotated = new BitArray(128);
        for (int i = 0; i < 128; i++)
            rotated.set(i, frame.get((i + 1) % 128));
        assertEquals("528123456789012", ISO11784.ParseFDXB(rotated).toString());
        // Flip one data bit of the first byte: the CRC no longer matches.
        frame.set(11, frame.get(11) == 1 ? 0 : 1);
        assertNull(ISO11784.ParseFDXB(frame));
    }
}
