/*
 * The kinds of client workstation that a WorkstationData record can carry.
 */
package si.quasara.advantik.proxy.data;

public enum WorkstationType {
    ADVANTIK_PC,
    ADVANTIK_ANDROID,
    ADVANTIK_ORDERMAN
}
