/*
 * Base for export jobs run as long-running tasks. It keeps the output file passed to the
 * constructor and supplies a localized title and main text, with the minor text line switched on.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.LongRunningTask;

public abstract class AbstractExportLongRunningTask implements LongRunningTask
{
    private File outputFile;

    public AbstractExportLongRunningTask(File outputFile)
    {
        this.outputFile = outputFile;
    }

    public File getOutputFile()
    {
        return outputFile;
    }

    @Override
    public String getTitle()
    {
        return I18n.i18n("AbstractExportLongRunningTask.Title", "Exporting");
    }

    @Override
    public String getMajorText()
    {
        return I18n.i18n("AbstractExportLongRunningTask.MajorText", "Exporting data ...");
    }

    @Override
    public boolean isMinorTextVisible()
    {
        return true;
    }
}
