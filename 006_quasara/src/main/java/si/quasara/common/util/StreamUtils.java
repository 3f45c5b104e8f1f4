package si.quasara.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes the streams it is given.
 */
public class StreamUtils {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, DEFAULT_BUFFER_SIZE);
    }

    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the first line of the stream as UTF-8, or null when the stream is empty.
     */
    public static String readLine(InputStream in) throws IOException {
        return new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
    }
}
