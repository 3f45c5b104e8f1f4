/*
 * Single-method contract for running an export from a data folder; the export may throw
 * IOException.
 */
package si.quasara.blagajna.common.util.aspiro.dataimport;

import java.io.File;
import java.io.IOException;

public interface AspiroConverter
{

  public void export(File dataFolder) throws IOException;

}
