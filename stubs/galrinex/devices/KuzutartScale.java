/*
 * Stand-in for the Kuzutart lamb scale, which this machine does not have. The app sends "a" for a
 * reading, "s" to reset and "da" to tare, each ending in CR. For each "a" the scale answers one
 * line ending in CR LF with its weights in kg, whitespace-separated: "S <gross> kg" before a tare,
 * "S <gross> kg <tare> <net> kg" after one. Tare takes what lies on the scale as the tare; reset
 * clears it. Turned off, it reads one more command, answers nothing and the link drops.
 */
package galrinex.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class KuzutartScale {

    private final OutputStream toApp;
    private double load, tare;
    private volatile boolean on = true;

    public KuzutartScale(InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        Thread link = new Thread(() -> {
            try {
                StringBuilder command = new StringBuilder();
                for (int b; (b = fromApp.read()) != -1 && on; ) {
                    if (b != '\r') {
                        command.append((char) b);
                        continue;
                    }
                    command(command.toString());
                    command.setLength(0);
                }
            } catch (IOException e) {
                // The link dropped.
            }
        });
        link.setDaemon(true);
        link.start();
    }

    /** What lies on the scale now, in kg. */
    public synchronized void put(double kg) {
        load = kg;
    }

    public void turnOff() {
        on = false;
    }

    private synchronized void command(String command) throws IOException {
        if (command.equals("a")) {
            String line = tare == 0 ? String.format(Locale.US, "S %8.2f kg", load)
                    : String.format(Locale.US, "S %8.2f kg %8.2f %8.2f kg", load, tare, load - tare);
            toApp.write((line + "\r\n").getBytes());
            toApp.flush();
        } else if (command.equals("s")) {
            tare = 0;
        } else if (command.equals("da")) {
            tare = load;
        }
    }
}
