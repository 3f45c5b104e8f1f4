/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

/**
 * A value does not fit the width of its field.
 */
public class ValueTooLargeException extends DbfLibException {

    public ValueTooLargeException(String message) {
        super(message);
    }
}
