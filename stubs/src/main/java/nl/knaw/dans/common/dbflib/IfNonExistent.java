/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

/**
 * What opening a table does when its file does not exist.
 */
public enum IfNonExistent {
    ERROR
}
