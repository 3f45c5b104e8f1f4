/*
 * Receives status text while an export runs.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

public interface DursExportProgressCallback
{
	void updateProgressMessage(String message);
}
