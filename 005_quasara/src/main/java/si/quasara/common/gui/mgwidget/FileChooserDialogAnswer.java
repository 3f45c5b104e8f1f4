/*
 * Carries a file chooser's result: a file, where null means nothing was chosen and hasAnswer
 * returns false, and a charset that falls back to UTF-8 when none is given.
 */
package si.quasara.common.gui.mgwidget;

import java.io.File;
import java.nio.charset.Charset;

public class FileChooserDialogAnswer {

    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    private File file;
    private Charset encoding;

    public FileChooserDialogAnswer(File file, Charset encoding) {
        this.file = file;
        this.encoding = encoding == null ? DEFAULT_CHARSET : encoding;
    }

    public File getFile() {
        return file;
    }

    public Charset getEncoding() {
        return encoding;
    }

    public boolean hasAnswer() {
        return file != null;
    }
}
