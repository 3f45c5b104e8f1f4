/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

/**
 * The file is not a well-formed DBF table.
 */
public class CorruptedTableException extends DbfLibException {

    public CorruptedTableException(String message) {
        super(message);
    }
}
