package si.quasara.common.jira;

import java.io.File;

/**
 * A file sent with an error report, under the given file name. A null content type lets the
 * submitter send the file with its default type.
 */
public class JiraAttachment {

    private final File file;
    private final String fileName;
    private final String contentType;

    public JiraAttachment(File file, String fileName, String contentType) {
        this.file = file;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
