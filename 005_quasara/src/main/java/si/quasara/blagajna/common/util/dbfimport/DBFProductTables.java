package si.quasara.blagajna.common.util.dbfimport;

/**
 * Product tables that are imported from dbf system
 */
public enum DBFProductTables {

  /**
   * Each constant needs a case in DBFImportUtils.getProductCodeFromRecord.
   */
  CBA, CBB, BPA

}
