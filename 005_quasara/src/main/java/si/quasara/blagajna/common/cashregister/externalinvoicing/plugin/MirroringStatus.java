/*
 * Status value that mirroring listeners receive; it exposes only the name of an icon.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

public interface MirroringStatus {

  public String getIconName();

}
