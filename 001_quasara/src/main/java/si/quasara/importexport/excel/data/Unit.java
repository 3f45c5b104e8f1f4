package si.quasara.importexport.excel.data;

/**
 * Units of measure of products. KOS is a piece of goods; X is a piece of a service or dish that is
 * not kept in stock.
 */
public enum Unit {
    KOS, X, KG, DAG, G, L, DL, CL, ML, M, CM, M2, M3, H, MIN, PAK
}
