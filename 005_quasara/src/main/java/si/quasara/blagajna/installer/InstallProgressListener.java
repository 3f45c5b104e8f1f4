/*
 * Callback the installer uses to report each zip entry started and the overall percentage.
 */
package si.quasara.blagajna.installer;

public interface InstallProgressListener {

	public void startedInstallingZipEntry(String zipEntryName);
	
	public void updateOverallProgress(int percentSoFar);
}
