/*
 * Persists a named record of one customer's workstation: program version, addresses, operating
 * system, remote-access credentials and a UUID string. It also keeps a deactivated flag. Each
 * field carries an I18nName label used for display, and the entity is a plain bean of getters and
 * setters without validation.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nNamePlural("Customer workstations")
public class CustomerWorkstation extends NamedEntity
{
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @Basic
    @I18nName("Program version")
    private String programVersion;

    @Basic
    @I18nName("Service IP")
    private String serviceIpAddress;

    @Basic
    @I18nName("Operating system")
    private String operatingSystem;

    @Basic
    @I18nName("VNC password")
    private String vncPassword;

    @Basic
    @I18nName("Internal IP")
    private String internalIpAddress;

    @Basic
    @I18nName("IP")
    private String ipAddress;

    @Basic
    @I18nName("TeamViewer ID")
    private String teamViewerId;

    @Basic
    @I18nName("TeamViewer password")
    private String teamViewerPassword;

    /**
     * Has no I18nName on the field; its label is set on the getter below instead.
     */
    @Basic
    private String quasaraUuid;

    /**
     * Marked non-optional and starts as false, so a new workstation is active until deactivated.
     */
    @Basic(optional = false)
    private boolean deactivated = false;

    public String getProgramVersion()
    {
        return programVersion;
    }

    public void setProgramVersion(String programVersion)
    {
        this.programVersion = programVersion;
    }

    public String getServiceIpAddress()
    {
        return serviceIpAddress;
    }

    /**
     * Writes the service address; the parameter name differs from the field it sets.
     */
    public void setServiceIpAddress(String ipAddress)
    {
        this.serviceIpAddress = ipAddress;
    }

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem)
    {
        this.operatingSystem = operatingSystem;
    }

    public String getVncPassword()
    {
        return vncPassword;
    }

    public void setVncPassword(String vncPassword)
    {
        this.vncPassword = vncPassword;
    }

    public String getInternalIpAddress()
    {
        return internalIpAddress;
    }

    public void setInternalIpAddress(String internalIpAddress)
    {
        this.internalIpAddress = internalIpAddress;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getTeamViewerId()
    {
        return teamViewerId;
    }

    public void setTeamViewerId(String teamViewerId)
    {
        this.teamViewerId = teamViewerId;
    }

    public String getTeamViewerPassword()
    {
        return teamViewerPassword;
    }

    public void setTeamViewerPassword(String teamViewerPassword)
    {
        this.teamViewerPassword = teamViewerPassword;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setQuasaraUuid(String quasaraUuid)
    {
        this.quasaraUuid = quasaraUuid;
    }

    @I18nName("Quasara UUID")
    public String getQuasaraUuid()
    {
        return quasaraUuid;
    }

    public boolean isDeactivated()
    {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated)
    {
        this.deactivated = deactivated;
    }
}
