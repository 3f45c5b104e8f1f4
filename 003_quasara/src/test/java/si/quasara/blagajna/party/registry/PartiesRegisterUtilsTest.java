/*
 * Writes a parties register through connectToDatabase in a fresh temp directory and fills one row.
 * It then checks that getDabataseName gives back the same database name. Finally it opens that
 * database directly and looks the row up with findPartyByVat.
 */
package si.quasara.blagajna.party.registry;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/**
 * A register written through connectToDatabase is the one found again by name and searched by VAT number.
 */
public class PartiesRegisterUtilsTest {

    @Test
    public void theNewestRegisterIsFoundAndSearched() throws Exception {
        String dir = Files.createTempDirectory("partiesregister").toString();
        Connection writer = PartiesRegisterUtils.connectToDatabase(dir);
        // Lower-cased both for the comparison with getDabataseName and for use as the database
        // file name in the reader's URL.
        String written = writer.getCatalog().toLowerCase();
        writer.createStatement().execute("CREATE TABLE parties (id SERIAL PRIMARY KEY, isvatliable BOOLEAN,"
                + " vatnumber VARCHAR(11), emso VARCHAR(10), name VARCHAR(100), fullname VARCHAR(100),"
                + " addressline VARCHAR(112), zipcode VARCHAR(20), city VARCHAR(50))");
        writer.createStatement().execute("INSERT INTO parties (isvatliable, vatnumber, name, city)"
                + " VALUES (TRUE, '12345679', 'Primer d.o.o.', 'Ljubljana')");
        // The explicit commit makes the inserted row visible to the second connection, whatever
        // auto-commit setting the writer has.
        writer.commit();
        writer.close();

        assertEquals(written, PartiesRegisterUtils.getDabataseName(dir));
        // IFEXISTS=TRUE makes H2 fail instead of creating an empty database when the name is
        // wrong, so a mismatch cannot pass silently.
        try (Connection reader = DriverManager.getConnection("jdbc:h2:" + dir + "/" + written + ";IFEXISTS=TRUE")) {
            // The query "SI 1234 5679" matches the stored '12345679', and the result reads
            // "SI12345679". Spaces and the country prefix are ignored for matching, and the prefix
            // appears on the returned number.
            PartyRegisterData found = PartiesRegisterUtils.findPartyByVat(reader, "SI 1234 5679");
            assertEquals("Primer d.o.o.", found.getName());
            assertEquals("SI12345679", found.getVatNumber());
        }
    }
}
