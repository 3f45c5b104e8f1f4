/*
 * Looks for an executable file on a background thread and reports it through a callback. find()
 * checks two fixed install folders in order, and searchFolder walks each one depth-first. The
 * first file whose lower-cased name ends with the target name is returned, and nothing is reported
 * when no file matches.
 */
package si.quasara.blagajna.common;

import java.io.File;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class TeamViewerDiscoverer {

    private static Logger LOG = Logger.getLogger(TeamViewerDiscoverer.class);

    private static final String TV_EXECUTABLE_FILE_NAME = "teamviewer.exe";
    private static final String[] SEARCH_PATHS = new String[] {
            "C:\\Program Files\\TeamViewer",
            "C:\\Program Files (x86)\\TeamViewer"
    };

    private TeamViewerDiscovererCallback callback;

    public TeamViewerDiscoverer(TeamViewerDiscovererCallback callback) {
        this.callback = callback;
    }

    public void discover() {
        // The recursive disk walk can be slow, so it runs on a new thread; onSuccess is therefore
        // called on that thread, and only when a file was found.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = find();
                if (file != null ) {
                    callback.onSuccess(file);
                }
            }
        });
        t.start();
    }

    @Nullable
    private File find() {
        LOG.info("Searching for TeamViewer executable file...");
        long startMillis = System.currentTimeMillis();
        for (String searchPath : SEARCH_PATHS) {
            LOG.info("Searching path " + searchPath);
            File folder = new File(searchPath);
            if (folder.exists()) {
                File file = searchFolder(folder);
                if (file != null) {
                    LOG.info("TeamViewer executable found: " + file.getAbsolutePath());
                    LOG.info("Searching took " + (System.currentTimeMillis() - startMillis) + "ms");
                    return file;
                }
            }
        }
        LOG.info("TeamViewer executable not found!");
        return null;
    }

    private File searchFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for unreadable folders or I/O errors; such folders count as no
        // match, like empty ones.
        if (files == null || files.length == 0) {
            return null;
        }
        // Entries come in listFiles order, which is unspecified, so with several matches the one
        // returned depends on that order.
        for (File file : files) {
            if (file.isDirectory()) {
                File foundFile = searchFolder(file);
                if (foundFile != null) {
                    return foundFile;
                }
            } else if (file.getName().toLowerCase().endsWith(TV_EXECUTABLE_FILE_NAME)) {
                return file;
            }
        }
        return null;
    }

    public static interface TeamViewerDiscovererCallback {
        public void onSuccess(File file);
    }
}
