package si.quasara.bankart;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteBufferUtils {

    /**
     * The bytes written so far, from the start of the buffer up to its position.
     */
    public static byte[] trim(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
