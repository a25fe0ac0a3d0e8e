package loader.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Reads a stream of an exec'd command to its end and prints each line
// behind its type, so that the command never blocks on a full pipe.
public class StreamGobbler extends Thread {

    InputStream stream;
    String type;

    public StreamGobbler(InputStream stream, String type) {
        this.stream = stream;
        this.type = type;
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(type + "> " + line);
            }
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
        }
    }
}
