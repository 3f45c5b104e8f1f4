/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

/**
 * A DBF table cannot be read or written.
 */
public class DbfLibException extends Exception {

    public DbfLibException(String message) {
        super(message);
    }
}
