/*
 * Splits a file name at its last dot into a base name and an extension that keeps the dot; a name
 * with no dot becomes the whole base name with an empty extension.
 */
package si.quasara.common.file;

import java.io.File;

public class FileName {

    public static final char SEPARATOR = '.';
    private String name, extension;

    /**
     * Uses only the last path element, so dots in directory names do not affect the split.
     */
    public FileName(File file) {
        this(file.getName());
    }

    public FileName(String rawFileName) {
        this.name = parseName(rawFileName);
        this.extension = parseExtension(rawFileName);
    }

    private String parseExtension(String rawFileName) {
        // For example, archive.tar.gz gives name archive.tar and extension .gz, while .profile
        // gives an empty name and extension .profile.
        return hasExtension(rawFileName) ? rawFileName.substring(rawFileName.lastIndexOf(SEPARATOR)) : "";
    }

    private String parseName(String rawFileName) {
        return hasExtension(rawFileName) ? rawFileName.substring(0, rawFileName.lastIndexOf(SEPARATOR))
                : rawFileName;
    }

    private boolean hasExtension(String rawFileName) {
        return (rawFileName.lastIndexOf(SEPARATOR) != -1);
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

}
