/*
 * Describes one table export format: its file filter for the save dialog, its file extension, and
 * the routine that writes a table to a file.
 */
package si.quasara.blagajna.common.gui;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import si.quasara.common.gui.mgwidget.MgTable;

public interface ExportMethod {
	public FileFilter getFileFilter();

	public String getFileExtension();

	public void export(MgTable table, File file) throws IOException;
}
