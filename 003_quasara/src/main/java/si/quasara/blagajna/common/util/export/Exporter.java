/*
 * Contract for writing an export into a file, reading data through the given Hibernate session.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.IOException;

import org.hibernate.Session;

public interface Exporter {

    public void export(File outputFile, Session session) throws IOException;
}
