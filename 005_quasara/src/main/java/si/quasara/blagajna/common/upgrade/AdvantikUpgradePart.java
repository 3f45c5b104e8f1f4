/*
 * Deploys one application upgrade part identified by a version: each file the part needs is taken
 * from a per-version download folder and moved over the matching file under the working directory.
 * deploy runs in two modes. A checkOnly pass only verifies permissions and presence, and a real
 * pass moves files, so problems can be found before anything is changed. Native libraries
 * recognised by SystemNativeLibrariesDeployer are skipped. Both source and target paths are
 * confined by canonical-path checks.
 */
package si.quasara.blagajna.common.upgrade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.startup.SystemNativeLibrariesDeployer;
import si.quasara.common.Version;

public class AdvantikUpgradePart extends UpgradePart {
    Version version;

    public AdvantikUpgradePart(Element partElement) {
        super(partElement);
        // The version attribute is required; the name, the download folder name and the
        // newer-than-running check all derive from it.
        version = new Version(partElement.attribute("version").getValue());
    }

    public String getName() {
        return version.toString();
    }

    public String getDirName() {
        return version.toString();
    }

    public boolean isNewer() {
        return version.isGreaterThan(Application.VERSION);
    }

    @Override
    public void deploy(Logger logger, DeployCallBack callBack, boolean checkOnly) throws IOException {
        for (UpgradeFile upgradeFile : getNecessaryFilesForUpgrade()) {

            File oldFile = upgradeFile.getFile().getAbsoluteFile();
            String filePath = upgradeFile.getFile().getPath();
            // The match is a case-insensitive suffix match, so any path ending in one of the four
            // lib entries is left untouched here.
            if (SystemNativeLibrariesDeployer.contains(filePath)) {
                continue;
            }
            File partDownloadDir = new File(AdvantikConstants.DOWNLOAD_DIR, getDirName());
            // The source mirrors the relative target path: for a part whose version prints as 2.1
            // and the file lib/x.jar, it is DOWNLOAD_DIR/2.1/lib/x.jar.
            File newFile = new File(partDownloadDir, filePath).getAbsoluteFile();

            // Both checks throw before any file is touched if a path such as ../x escapes its base
            // once canonicalised.
            checkInsideDir(new File("."), oldFile);
            checkInsideDir(partDownloadDir, newFile);

            if (checkOnly) {
                // A missing target can be created only if its nearest existing ancestor is
                // writable; the loop climbs through parents until one exists.
                if (!oldFile.exists()) {
                    File dir = oldFile.getParentFile();
                    while (dir != null) {
                        if (dir.exists()) {
                            if (!dir.canWrite()) {
                                throw new IOException("Cannot create file " + oldFile + " (the parent dir is not writable!)");
                            } else {
                                break;
                            }
                        }
                        dir = dir.getParentFile();
                    }
                } else {
                    if (!oldFile.canWrite()) {
                        throw new IOException("Cannot write to file " + oldFile + " (the file is not writable!)");
                    }
                }
                if (!newFile.exists()) {
                    throw new IOException("Upgrade file " + newFile + " is not available in download directory!");
                }
            } else {
                // An existing .so file is moved aside to a .tmp name first instead of being
                // overwritten in place.
                if (oldFile.getName().endsWith(".so")) {
                    renameOldSoFile(logger, oldFile);
                }

                // Missing parent folders are created here; a failure aborts deploy, leaving any
                // files already moved in their new place.
                if (!oldFile.exists()) {
                    if (oldFile.getParentFile() != null) {
                        if (!oldFile.getParentFile().exists()) {
                            if (!oldFile.getParentFile().mkdirs()) {
                                logger.info("Can not mkdirs during deploy of Advantik Upgrade Part: " + oldFile.getParentFile());
                                throw new IOException("Can not mkdirs during deploy of Advantik Upgrade Part: " + oldFile.getParentFile());
                            }
                        }
                    }
                }

                moveFileSafely(newFile, oldFile);
            }

            // Progress advances once per processed file in both modes, but not for skipped native
            // libraries.
            if (callBack != null) {
                callBack.updateProgress();
            }
        }
    }

    /**
     * Move a file. If renaming fails, the file is copied instead and the source is
     * deleted when the virtual machine terminates.
     *
     * @param from source.
     * @param to   destination.
     * @throws IOException
     */
    public static void moveFileSafely(File from, File to) throws IOException {
        try {
            if (from.renameTo(to)) {
                // Easy way.
                return;
            }
        } catch (SecurityException ex) {
            // Fall back to copying.
        }
        // renameTo can fail, for instance across file systems; the copy then overwrites the
        // destination, and the source is removed only at JVM exit.
        copyFile(from, to);
        // Toss the old one.
        from.deleteOnExit();
    }

    /**
     * Copy a file.
     *
     * @param from source.
     * @param to   destination.
     * @throws IOException
     */
    private static void copyFile(File from, File to) throws IOException {
        // Both streams are closed in finally blocks, output before input, even when the copy
        // fails; opening the output truncates any existing destination.
        BufferedInputStream uploaded = new BufferedInputStream(new FileInputStream(from));
        try {

            if (to.getParentFile() != null) {
                if (!to.getParentFile().exists()) {
                    if (!to.getParentFile().mkdirs()) {
                        throw new IOException("Can not mkdirs during copy of Advantik Upgrade Part: " + to.getAbsolutePath());
                    }
                }
            }

            FileOutputStream out = new FileOutputStream(to);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[16 * 1024];
                int len;
                // Reads 16 KiB chunks until read returns -1; len can be smaller than the buffer,
                // so only len bytes are written.
                while ((len = uploaded.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            uploaded.close();
        }
    }

    /**
     * Appending a separator stops a sibling prefix from matching: with base /app/dl, /app/dl/x
     * passes, while /app/dl2/x is rejected.
     */
    private static void checkInsideDir(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(prefix)) {
            throw new IOException("Upgrade file " + file + " is not located inside directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Renames libfoo.so to libfoo.so.tmp in the same folder and schedules the renamed file for
     * deletion at JVM exit; a file that does not exist is ignored.
     */
    private void renameOldSoFile(Logger logger, File oldFile) throws IOException {
        if (!oldFile.exists()) {
            return;
        }

        File renamedFile = new File(oldFile.getParentFile(), oldFile.getName() + ".tmp");
        // A leftover .tmp file is deleted first so the rename target is free.
        if (renamedFile.exists()) {
            if (!renamedFile.delete()) {
                logger.info("Can not delete existing file: " + renamedFile + " during deploy of Advantik Upgrade Part");
                throw new IOException("Can not delete existing file: " + renamedFile + " during deploy of Advantik Upgrade Part");
            }
        }

        if (!oldFile.renameTo(renamedFile)) {
            logger.info("Can not rename file: " + oldFile + " to " + renamedFile + " during deploy of Advantik Upgrade Part");
            throw new IOException("Can not rename file: " + oldFile + " to " + renamedFile + " during deploy of Advantik Upgrade Part");
        }
        renamedFile.deleteOnExit();
    }

    /**
     * Returns true for every part of this type.
     */
    public boolean isRestartRequired() {
        return true;
    }

    public Version getVersion() {
        return version;
    }

}
