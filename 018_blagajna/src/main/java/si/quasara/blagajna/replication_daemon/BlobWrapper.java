package si.quasara.blagajna.replication_daemon;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contents of a large object column, read while the source transaction is open so that they can
 * travel with a replication row. Each createBlob gives a new stream over the contents; close
 * closes the streams handed out.
 */
public class BlobWrapper implements Serializable, Closeable {

    private final byte[] data;
    private transient List<InputStream> streams;

    public BlobWrapper(Blob blob) throws SQLException {
        data = blob.getBytes(1, (int) blob.length());
    }

    public InputStream createBlob() {
        InputStream stream = new ByteArrayInputStream(data);
        if (streams == null) {
            streams = new ArrayList<>();
        }
        streams.add(stream);
        return stream;
    }

    @Override
    public void close() throws IOException {
        if (streams != null) {
            for (InputStream stream : streams) {
                stream.close();
            }
            streams = null;
        }
    }

    @Override
    public String toString() {
        return "<blob, " + data.length + " bytes>";
    }
}
