/*
 * Carries a running workstation's report about its database, disk, uptime, operating system, Java,
 * VPN address and recent receipt count, on top of the identity fields that WorkstationData holds.
 * The no-argument constructor leaves every field null. The full constructor passes the identity
 * fields to WorkstationData and sets the rest here. Only getters are public, so the values cannot
 * be changed through this class's methods.
 */
package si.quasara.advantik.proxy.data;

/**
 * What a running workstation reports about itself besides its WorkstationData: the machine, the
 * database and the running program.
 */
public class ExtendedWorkstationData extends WorkstationData {

    /**
     * Wrapper types throughout, so a value the workstation did not report stays null instead of
     * reading as 0.
     */
    private String postgresqlVersion;
    private Integer freeSpacePercentage;
    private Integer freeSpace;
    private String runtimeInstanceId;
    private Integer uptimeMinutes;
    private String operatingSystem;
    private String javaVersion;
    private String vpnIp;
    private Integer last30DaysReceiptCount;

    public ExtendedWorkstationData() {
    }

    /**
     * The parameter order differs from the superclass: organizationUnit comes after javaVersion
     * here, but it is passed to WorkstationData right after appVersion.
     */
    public ExtendedWorkstationData(String uuid, String name, String code, String receiptHeader, String taxNumber,
                                   WorkstationType type, String appVersion, String postgresqlVersion,
                                   Integer freeSpacePercentage, Integer freeSpace, String runtimeInstanceId,
                                   Integer uptimeMinutes, String operatingSystem, String javaVersion,
                                   String organizationUnit, String vpnIp, Integer last30DaysReceiptCount) {
        // A record built from a workstation's report always starts with deleted false, and
        // mgStrankeWorkstationId and updatedTimestamp stay null.
        super(uuid, name, code, receiptHeader, taxNumber, type, appVersion, organizationUnit, false);
        this.postgresqlVersion = postgresqlVersion;
        this.freeSpacePercentage = freeSpacePercentage;
        this.freeSpace = freeSpace;
        this.runtimeInstanceId = runtimeInstanceId;
        this.uptimeMinutes = uptimeMinutes;
        this.operatingSystem = operatingSystem;
        this.javaVersion = javaVersion;
        this.vpnIp = vpnIp;
        this.last30DaysReceiptCount = last30DaysReceiptCount;
    }

    public String getPostgresqlVersion() {
        return postgresqlVersion;
    }

    public Integer getFreeSpacePercentage() {
        return freeSpacePercentage;
    }

    public Integer getFreeSpace() {
        return freeSpace;
    }

    public String getRuntimeInstanceId() {
        return runtimeInstanceId;
    }

    public Integer getUptimeMinutes() {
        return uptimeMinutes;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getVpnIp() {
        return vpnIp;
    }

    public Integer getLast30DaysReceiptCount() {
        return last30DaysReceiptCount;
    }
}
