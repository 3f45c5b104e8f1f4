package si.quasara.blagajna.common.util.dbfimport.gui;

/**
 * The parts of the old DOS program's data that a DBF import may take over.
 */
public enum DBFImportParts {
    PARTIES,
    USERS,
    PRODUCTS,
    PAYMENT_METHODS,
    PRODUCT_LIBRARY
}
