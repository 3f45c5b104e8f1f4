/*
 * Records a customer's workstation: program version, addresses, operating system and remote-access
 * credentials, each a plain string with a display label from I18nName. The UUID and the
 * deactivation flag have no fields of their own and are kept in the inherited fields zzString1 and
 * zzBool1.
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
public class CustomerWorkstation extends NamedEntity {

	/**
	 * The id comes from the generator registered as mggenerator, so it stays null until the entity
	 * is saved.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Each of the following string fields is optional and unchecked; any value, including null, is
	 * stored as given.
	 */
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

	public String getProgramVersion() {
		return programVersion;
	}

	public void setProgramVersion(String version) {
		this.programVersion = version;
	}

	public String getServiceIpAddress() {
		return serviceIpAddress;
	}

	public void setServiceIpAddress(String serviceIpAddress) {
		this.serviceIpAddress = serviceIpAddress;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getVncPassword() {
		return vncPassword;
	}

	public void setVncPassword(String vncPassword) {
		this.vncPassword = vncPassword;
	}

	public String getInternalIpAddress() {
		return internalIpAddress;
	}

	public void setInternalIpAddress(String internalIpAddress) {
		this.internalIpAddress = internalIpAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getTeamViewerId() {
		return teamViewerId;
	}

	public void setTeamViewerId(String teamViewerId) {
		this.teamViewerId = teamViewerId;
	}

	public String getTeamViewerPassword() {
		return teamViewerPassword;
	}

	public void setTeamViewerPassword(String teamViewerPassword) {
		this.teamViewerPassword = teamViewerPassword;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Stored in zzString1, so anything else that writes that field overwrites the UUID.
	 */
	public void setQuasaraUuid(String uuid) {
		this.zzString1 = uuid;
	}

	/**
	 * The I18nName on the getter gives this derived property its label, just as the annotations on
	 * the fields do for the others.
	 */
	@I18nName("Quasara UUID")
	public String getQuasaraUuid() {
		return zzString1;
	}

	/**
	 * A null zzBool1, as on rows never marked, reads as false, which means not deactivated.
	 */
	public boolean isDeactivated() {
		return zzBool1 == null ? false : zzBool1.booleanValue();
	}

	/**
	 * The value is autoboxed, so after this call zzBool1 is never null.
	 */
	public void setDeactivated(boolean deactivated) {
		this.zzBool1 = deactivated;
	}
}
