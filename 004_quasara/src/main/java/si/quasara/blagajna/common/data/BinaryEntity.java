/*
 * Persistent binary payload held as a database Blob together with its byte size. Content comes
 * either from a file on disk, whose stream stays open as the blob's source until it is replaced or
 * cleared, or from the database. saveToDisk chooses between these two paths by whether a source
 * file is set.
 */
package si.quasara.blagajna.common.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.lob.BlobImpl;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.FileUtils;

@Entity
public class BinaryEntity extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @Lob
    private Blob blob;

    @Basic
    private long size;

    private transient File sourceFile; // used only if entity is loaded from disk

    private transient FileInputStream sourceStream; // stream read by the blob loaded from disk

    public void loadFromDisk(File file) throws FileNotFoundException {
        sourceFile = file;
        // Any stream from an earlier load is closed before a new one is opened.
        closeSourceStream();
        sourceStream = new FileInputStream(file);
        // The blob reads from the open stream, which is why the stream is kept in a field rather
        // than closed here.
        blob = new BlobImpl(sourceStream, (int) file.length());
        size = file.length();
    }

    public void saveToDisk(File file) throws IOException {
        try {
            if (sourceFile == null) {
                // Without a source file the content lives in the database, so the entity is
                // reloaded in its own session and its blob is streamed to the file inside a
                // transaction; the session is closed even on failure.
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    BinaryEntity binaryEntity = HibernateUtils.loadInSession(session, this);
                    FileUtils.writeStreamToFile(binaryEntity.blob.getBinaryStream(), file);
                    tx.commit();
                } finally {
                    session.close();
                }
            } else {
                FileUtils.copyFile(sourceFile, file);
            }
        } catch (SQLException e) {
            // An SQLException from reading the blob is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public long getSize() {
        return size;
    }

    /**
     * All fields are reset together, so isEmpty() becomes true and saveToDisk no longer
     * copies the old source file.
     */
    public void clear() {
        blob = null;
        size = 0;
        sourceFile = null;
        closeSourceStream();
    }

    private void closeSourceStream() {
        if (sourceStream != null) {
            try {
                sourceStream.close();
            } catch (IOException e) {
                // nothing more can be done with this stream
            }
            // Nulling the field stops a second call from closing the same stream again.
            sourceStream = null;
        }
    }

    public boolean isEmpty() {
        return blob == null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
