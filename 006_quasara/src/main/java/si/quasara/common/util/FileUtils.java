/*
 * Static helpers for reading, writing, copying, checksumming, zipping and unzipping files, and for
 * working with file names and extensions. Methods that open a file stream close it in a finally
 * block, and the writers create missing parent directories before opening their output. copyFile,
 * zip and unzip move bytes through writeStreamToFile or copyFileToStream, which hand the copying
 * to StreamUtils.copy. The per-user data folder is "advantik" inside the directory named by
 * APPDATA, or inside the user's home directory when that variable is not set.
 */
package si.quasara.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.Assert;
import si.quasara.common.UserException;

/**
 * File manipulation and other helper utils
 */
public class FileUtils {

    /**
     * Falls back to the "user.home" system property only when the APPDATA environment variable is
     * absent.
     */
    public static String getUserDir() {
        String userDir = System.getenv("APPDATA");

        if (userDir == null) {
            userDir = System.getProperty("user.home");
        }

        return userDir;
    }

    /**
     * Sets the "advantik.userdir" system property to the folder's absolute path even if the
     * directory could not be created, because the mkdirs and mkdir results are ignored.
     */
    public static void addAdvantikUserDirToSystemProperties() {
        File userDir = getAdvantikUserDir();
        userDir.mkdirs();
        userDir.mkdir(); //create folder if does not exist
        System.setProperty("advantik.userdir", userDir.getAbsolutePath());
    }

    public static File getAdvantikUserDir() {
        return new File(getUserDir() + File.separator + "advantik");
    }

    public static String readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);

        try {
            return getString(in);
        } finally {
            in.close();
        }
    }

    /**
     * Closing the BufferedReader in the finally block also closes the caller's stream. Bytes are
     * decoded with the platform default charset, and every line gets a "\n" appended, so "a\r\nb"
     * comes back as "a\nb\n".
     */
    public static String getString(InputStream inputStream) throws IOException {
        Assert.notNull(inputStream, "inputStream");

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        try {
            StringBuffer sbuf = new StringBuffer();
            String line;

            while ((line = in.readLine()) != null) {
                sbuf.append(line).append("\n");
            }

            return sbuf.toString();
        } finally {
            in.close();
        }
    }

    public static void writeToFile(File file, String contents, boolean override) throws IOException {
        writeToFile(file, contents, override, "UTF-8");
    }

    public static void writeToFile(File file, String contents, boolean override, String charset)
            throws IOException {
        // This check runs before any directory is created, so a refused write leaves the file
        // system untouched.
        if (file.exists() && !override) {
            throw new IllegalArgumentException("File exists (" + file + ")");
        }

        //create folder
        if (file.getParentFile() != null) {
            // The mkdirs result is ignored; if the folder still does not exist, the
            // FileOutputStream constructor fails with an IOException.
            file.getParentFile().mkdirs();
        }

        //create file
        Writer out = new OutputStreamWriter(new FileOutputStream(file), charset);

        try {
            out.write(contents);
        } finally {
            out.close();
        }
    }

    /**
     * The array is sized from file.length() when the method is called. A single read may return
     * fewer bytes than asked for, so the loop keeps reading into the remaining slice. If the
     * stream ends early, the array is returned with its tail left as zeros.
     */
    public static byte[] readBinaryFile(File file) throws IOException {
        //read file
        byte[] contents = new byte[(int) file.length()];

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

        try {
            int pos = 0;

            while (pos < contents.length) {
                int length = in.read(contents, pos, contents.length - pos);

                if (length == -1) {
                    return contents;
                }

                pos += length;
            }

            return contents;
        } finally {
            in.close();
        }
    }

    public static String getMD5SumHex(File file) {
        return getCheckSumHex(file, "MD5");
    }

    private static String getCheckSumHex(File file, String algorithm) {
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

            try {
                return calculateChecksum(algorithm, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hex digest of what is left in the stream, which is read to its end but not closed.
     */
    public static String calculateChecksum(String algorithm, InputStream in) {
        // An unknown algorithm name and any read failure are both rethrown as unchecked
        // RuntimeExceptions.
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8096];
            int len;

            // read returns -1 only at the end of the stream, so a read that returns 0 simply adds
            // nothing to the digest.
            while ((len = in.read(buf)) >= 0) {
                digest.update(buf, 0, len);
            }

            return StringUtils.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getSha1SumHex(File file) {
        return getCheckSumHex(file, "SHA-1");
    }

    /**
     * Succeeds only when usable space is strictly greater than desiredSpace. getUsableSpace
     * returns 0 for a path that does not name a partition, so such a destination always fails the
     * check.
     */
    public static boolean checkSufficientDiskSpace(File destination, long desiredSpace) {
        return (destination.getUsableSpace() > desiredSpace);
    }

    public static void copyFile(File fromFile, File toFile) throws IOException {
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fromFile));

        try {
            writeStreamToFile(inputStream, toFile);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Only the output file is closed here, so the caller's stream stays open; unzip relies on this
     * to keep reading later entries.
     */
    public static void writeStreamToFile(InputStream inputStream, File toFile) throws IOException {

        //create folder
        if (toFile.getParentFile() != null) {
            toFile.getParentFile().mkdirs();
        }

        FileOutputStream out = new FileOutputStream(toFile);

        try {
            StreamUtils.copy(inputStream, out);
        } finally {
            out.close();
        }
    }

    /** Replaced by {@link StreamUtils#copy(InputStream, OutputStream)} */
    @Deprecated
    public static void copyStreamToStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        StreamUtils.copy(inputStream, outputStream);
    }

    /**
     * The same 16384 size is used for the input buffer and the copy chunk. The output stream is
     * left open, which lets zip write several entries into one ZipOutputStream.
     */
    public static void copyFileToStream(File fromFile, OutputStream outputStream) throws IOException {

        final int bufferSize = 16384;

        InputStream in = new BufferedInputStream(new FileInputStream(fromFile), bufferSize);
        try {
            StreamUtils.copy(in, outputStream, bufferSize);
        } finally {
            in.close();
        }
    }

    /** Zip a file */
    public static void zip(File sourceFile, File outputFile) throws IOException {
        zip(Collections.singleton(sourceFile), outputFile);
    }

    /** Zip a set of files */
    public static void zip(Set<File> sourceFiles, File outputFile) throws IOException {
        // Entries are named only by file name, so two sources with the same name in different
        // folders make putNextEntry fail with a duplicate-entry ZipException. Entry order follows
        // the set's iteration order.
        if (sourceFiles.isEmpty()) {
            throw new IllegalArgumentException("No source files!");
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile));

        try {
            for (File sourceFile : sourceFiles) {

                // A non-file source aborts the loop, and the finally block still closes the partly
                // written archive.
                if (!sourceFile.isFile()) {
                    throw new IllegalArgumentException("sourceFile is not a file. Currently, only zipping" +
                            " a single file is implemented!");
                }

                // putNextEntry closes the previous entry, so no explicit closeEntry is needed
                // between files.
                zos.putNextEntry(new ZipEntry(sourceFile.getName()));
                copyFileToStream(sourceFile, zos);
            }
        } finally {
            zos.close();
        }
    }

    /** Unzip */
    public static Set<File> unzip(InputStream in, File toDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));

        try {
            Set<File> files = new HashSet<File>();

            // The target is canonicalized once. Each entry path is canonicalized inside
            // isInsideDirectory, so ".." segments and symbolic links are resolved before
            // comparing.
            File baseDir = toDir.getCanonicalFile();

            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(toDir, entry.getName()).getAbsoluteFile();
                // Rejects any entry whose resolved path leaves toDir: with toDir /data/out, the
                // entry "../etc/x" resolves to /data/etc/x and raises an IOException.
                if (!isInsideDirectory(file, baseDir)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                file.getParentFile().mkdirs();
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this copies just this entry's bytes.
                    writeStreamToFile(zis, file);
                }
                // The returned set holds both extracted files and created directories.
                files.add(file);
            }

            return files;
        } finally {
            zis.close();
        }
    }

    private static boolean isInsideDirectory(File file, File baseDir) throws IOException {
        String basePath = baseDir.getPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as /data/out2 does not match the prefix
        // /data/out. The equals test accepts the base directory itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Integer division truncates toward zero: 1536 gives "1 KB", and 5000000 gives "4 MB".
     */
    public static String getHumanReadableFileSize(long fileSize) {
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024 * 1024) {
            return (fileSize / 1024) + " KB";
        } else {
            return (fileSize / (1024 * 1024)) + " MB";
        }
    }

    /**
     * Moves a source file to the target. If renaming fails, the file is copied
     * and the source is deleted on JVM exit.
     */
    public static void moveFileSafely(File from, File to) throws IOException {
        try {
            if (from.renameTo(to)) {
                return;
            }
        } catch (SecurityException ignored) {

        }
        // Reached when renameTo returns false or is blocked by a SecurityException. The copy
        // overwrites the target, and the source disappears only when the JVM exits.
        copyFile(from, to);
        from.deleteOnExit();
    }

    /**
     * Tries to get a shared lock on the target channel.
     *
     * @param channel the channel to get the lock on.
     * @return the lock.
     * @throws IOException if channel can not be locked
     */
    @NotNull
    public static synchronized FileLock lockFile(FileChannel channel) throws IOException {
        // Requests a shared lock over the whole file. tryLock returns null when another program
        // holds an overlapping lock, and throws OverlappingFileLockException if this JVM already
        // holds one.
        FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
        if (lock == null) {
            throw new IOException("Output file can not be locked");
        }
        return lock;
    }


    /**
     * Writes a single entry named databaseName + ".data.db", whatever dbFile is called, to
     * dbFile's path with ".zip" appended: /tmp/a.db becomes /tmp/a.db.zip. Any IOException is
     * rethrown as a RuntimeException.
     */
    public static File zipFile(final String databaseName, File dbFile) {
        ZipOutputStream out = null;
        FileInputStream in = null;
        byte[] buf = new byte[1024];
        File zipedDbFile = new File(dbFile.getAbsolutePath() + ".zip");
        try {
            out = new ZipOutputStream(new FileOutputStream(zipedDbFile));

            in = new FileInputStream(dbFile);
            out.putNextEntry(new ZipEntry(databaseName + ".data.db"));

            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }

            out.closeEntry();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // The input is closed before the ZipOutputStream, and closing the ZipOutputStream
            // finishes the archive.
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return zipedDbFile;

    }

    /**
     * Extracts extension from provided file.
     *
     * @param file File object
     */
    @NotNull
    public static String getExtension(File file) {
        //not file, return empty extension
        if (file == null || file.isDirectory()) {
            return "";
        }

        String fileName = file.getName();

        int dotIndex = fileName.lastIndexOf('.');
        // A dot in first position or last position does not count: ".profile" and "name." yield
        // "", and "report.tar.gz" yields "gz".
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            return fileName.substring(dotIndex + 1);
        } else {
            return "";
        }
    }

    /**
     * Replaces every character that is not a letter, a digit, '-', '_' or '.' with '_', so the
     * text can be part of a file name: "A/B d.o.o." gives "A_B_d.o.o.".
     */
    public static String toFilenameSafeString(String text) {
        return text == null ? "" : text.replaceAll("[^\\p{L}\\p{N}._-]", "_");
    }

    /**
     * Extracts filename from full filename, without extension.
     */
    public static String getFilenameWithoutExtension(File file) {
        if (file == null) {
            return "";
        }

        String fileName = file.getName();

        // Uses the same dot rules as getExtension: "report.tar.gz" becomes "report.tar" and
        // ".profile" stays whole. Unlike getExtension, a directory is not treated specially.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            return fileName.substring(0, dotIndex);
        } else {
            return fileName;
        }
    }

    /**
     * Ensures that extension is set for provided file.
     *
     * @param file      File object
     * @param extension desired extension
     * @return new File object with desired extension
     */
    public static File ensureExtensionIsSet(File file, String extension) {
        //not a file, extension can not be set
        if (file == null || file.isDirectory()) {
            throw new UserException("Can not set extension to folder or null value");
        }

        // The comparison ignores case, so "a.PDF" is kept for "pdf", while "a.txt" becomes
        // "a.txt.pdf". The same File object is returned when the extension is already present.
        if (!file.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
            return new File(file.getParentFile(), file.getName() + '.' + extension);
        }

        return file;
    }

}
