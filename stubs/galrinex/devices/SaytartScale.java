/*
 * Stand-in for the Saytart weighing platform with sorting gates (serial number 15091701), which
 * this machine does not have. It reads the app's frames, STX "|" CMD "," serial [",args"] "*AA"
 * CR LF ETX, and answers in the same framing from its own state: the weight on the platform,
 * the mode (weight or count), the calibration (weight, span, dot position, division:
 * readings are rounded to division steps with dot decimals), its clock and the gates it opened.
 *   WGR -> CWG,<weight>            MDT, MDO -> weight or count mode, echoed
 *   LST -> CAL,<w>,<span>,<dot>,<div>     CAL,w,span,dot,div -> stored, ACK
 *   DTR -> RTC,<dd.MM.yy HH:mm:ss>        DTW,d,M,yy,H,m,s -> clock set, ACK
 *   ZER -> ACK, or NCK while an animal stands on the platform
 *   RLY,<gate> -> the gate opens and the animal on the platform walks out
 * An animal stepping on sends WGH,<ddMMyy>,<HHmmss>,<tag>,<weight>,<temperature> in weight mode
 * and stays until a gate opens; in count mode it runs through and sends EPC,<ddMMyy>,<HHmmss>,
 * <tag>,<weight>, or OCN,1,1 (counted by the sensor) when it has no tag. A tag goes out as its
 * number's hex digits in reverse order and four zeros. The emergency stop sends EMG,1, and EMG,0
 * when it is released.
 */
package galrinex.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SaytartScale {

    private static final char STX = 2, ETX = 3;
    private static final String SERIAL = "15091701", TEMPERATURE = "21.5";

    private final OutputStream toApp;
    private double load;
    private boolean countMode;
    private int calibrationWeight = 100, span = 50000, dot = 1, division = 1;
    private long clockOffset;
    public final List<Integer> openedGates = Collections.synchronizedList(new ArrayList<>());

    public SaytartScale(InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        Thread link = new Thread(() -> {
            try {
                StringBuilder frame = new StringBuilder();
                for (int b; (b = fromApp.read()) != -1; ) {
                    if (b == STX)
                        frame.setLength(0);
                    else if (b == ETX)
                        command(frame.toString());
                    else
                        frame.append((char) b);
                }
            } catch (IOException e) {
                // The link dropped.
            }
        });
        link.setDaemon(true);
        link.start();
    }

    /** An animal steps onto the platform; tag 0 when it has none. */
    public synchronized void animalOn(long tag, double kg) throws IOException {
        String read = stamp("ddMMyy,HHmmss") + "," + new StringBuilder(Long.toHexString(tag).toUpperCase()).reverse() + "0000," + reading(kg);
        if (countMode) {
            send(tag == 0 ? "OCN,1,1" : "EPC," + read);
        } else {
            load = kg;
            send("WGH," + read + "," + TEMPERATURE);
        }
    }

    public synchronized void emergencyStop(boolean pressed) throws IOException {
        send("EMG," + (pressed ? 1 : 0));
    }

    private synchronized void command(String frame) throws IOException {
        String[] f = frame.substring(frame.indexOf('|') + 1, frame.indexOf('*')).split(",");
        if (f.length < 2 || !f[1].equals(SERIAL))
            return;
        switch (f[0]) {
            case "WGR":
                send("CWG," + reading(load));
                break;
            case "MDT":
            case "MDO":
                countMode = f[0].equals("MDO");
                send(f[0]);
                break;
            case "LST":
                send("CAL," + calibrationWeight + "," + span + "," + dot + "," + division);
                break;
            case "CAL":
                calibrationWeight = Integer.parseInt(f[2]);
                span = Integer.parseInt(f[3]);
                dot = Integer.parseInt(f[4]);
                division = Integer.parseInt(f[5]);
                send("ACK");
                break;
            case "DTR":
                send("RTC," + stamp("dd.MM.yy HH:mm:ss"));
                break;
            case "DTW":
                clockOffset = new GregorianCalendar(2000 + Integer.parseInt(f[4]), Integer.parseInt(f[3]) - 1, Integer.parseInt(f[2]),
                        Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7])).getTimeInMillis() - System.currentTimeMillis();
                send("ACK");
                break;
            case "ZER":
                send(load > 0 ? "NCK" : "ACK");
                break;
            case "RLY":
                openedGates.add(Integer.parseInt(f[2]));
                load = 0;
                break;
        }
    }

    private String reading(double kg) {
        double step = division / Math.pow(10, dot);
        return String.format(Locale.US, "%." + dot + "f", Math.round(kg / step) * step);
    }

    private String stamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + clockOffset));
    }

    /** "CMD,args" goes out as STX "|" CMD "," serial [",args"] "*AA" CR LF ETX. */
    private void send(String line) throws IOException {
        int comma = line.indexOf(',');
        String name = comma < 0 ? line : line.substring(0, comma);
        toApp.write((STX + "|" + name + "," + SERIAL + (comma < 0 ? "" : line.substring(comma)) + "*AA\r\n" + ETX).getBytes());
        toApp.flush();
    }
}
