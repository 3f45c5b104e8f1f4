package si.quasara.advantik.proxy.data;

/**
 * The latest data that a workstation reported, as the proxy web service shows it. EMPTY stands for
 * a workstation that has reported nothing yet.
 */
public class DisplayingWorkstationData extends ExtendedWorkstationData {

    public static final DisplayingWorkstationData EMPTY = new DisplayingWorkstationData();
}
