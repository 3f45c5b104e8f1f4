package si.quasara.managerreport.data;

/**
 * The program a report comes from.
 */
public enum Source {
    ADVANTIK
}
