package si.quasara.common.file;

import java.io.File;
import java.util.Objects;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one extension, given without the
 * dot and matched regardless of case. Two filters with the same extension and description are
 * equal, as the export dialogs that look up a method by the chooser's filter expect.
 */
public class FileExtensionFilter extends FileFilter {

    private final String extension;
    private final String description;

    public FileExtensionFilter(String extension, String description) {
        this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileExtensionFilter && extension.equals(((FileExtensionFilter) other).extension)
                && Objects.equals(description, ((FileExtensionFilter) other).description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(extension, description);
    }
}
