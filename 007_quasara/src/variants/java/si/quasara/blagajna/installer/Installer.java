/*
 * Installs the application from an archive bundled on the classpath, through either a Swing wizard
 * or a console dialogue. main picks the mode and falls back to the console when no display is
 * available. Both modes end in install, which extracts app.zip into the chosen directory while a
 * progress-tracking stream reports a percentage, then writes a sample config and the launcher ini.
 * The console path reports entry names to standard output and ignores the percentage.
 */
package si.quasara.blagajna.installer;

import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;

public class Installer {

    public static void main(String[] args) throws IOException {
        List<String> argList = Arrays.asList(args);

        // In text mode, "--forceupgrade" must be followed by the target directory, which is then
        // used without prompting.
        if (argList.contains("--textonly")) {
            int i = argList.indexOf("--forceupgrade");
            if (i != -1) {
                doTextInstall(true, argList.get(i + 1));
            } else {
                doTextInstall(false, null);
            }
            return;
        }

        try {
            JFrame frame = new JFrame("Advantik setup");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            InstallerForm form = new InstallerForm();
            frame.setContentPane(form);
            frame.setSize(550, 350);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        } catch (HeadlessException e) {
            doTextInstall(false, null);
        }
    }

    private static void doTextInstall(boolean forceUpgrade, String path) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String answer = "2";

        System.out.println("ADVANTIK Setup");

            if ("1".equals(answer)) {
                doUpgrade(in, null);
            } else if ("2".equals(answer)) {
                // A null path makes doUpgrade ask for the directory; a forced path skips the
                // prompt.
                doUpgrade(in, forceUpgrade ? path : null);
            } else if ("q".equalsIgnoreCase(answer)) {

            }
    }

    /**
     * Repeats the question until the trimmed line matches one of possibleAnswers ignoring case,
     * then returns the line as typed, so "Q" is returned for a possible answer "q".
     */
    private static String getAnswer(String question, BufferedReader in, String... possibleAnswers) throws IOException {
        while(true) {
            System.out.print(question);
            String answer = in.readLine().trim();
            for (String possibleAnswer : possibleAnswers) {
                if (possibleAnswer.equalsIgnoreCase(answer)) {
                    return answer;
                }
            }
        }
    }

    private static void doUpgrade(BufferedReader in, String path) throws IOException {
        if (path == null) {
            path = getInstallPath(in);
        }
        File dir = new File(path);
        System.out.println("Installing into " + dir.getAbsoluteFile());
        // The console listener prints each entry name and drops the percentage updates.
        install(dir, new InstallProgressListener() {

            public void startedInstallingZipEntry(String name) {
                System.out.println("Installing " + name);
            }

            public void updateOverallProgress(int percent) {

            }
        });
        System.out.println("Finished!");
        System.out.println("");
    }

    private static String getInstallPath(BufferedReader in) throws IOException {
        String installDir = InstallUtils.getDefaultInstallDir();
        System.out.println("");
        System.out.print("Enter installation path ["+installDir+"]: ");
        String answer = in.readLine();
        // Blank input or end of stream (readLine returning null) accepts the default shown in
        // brackets; other input is returned untrimmed.
        if (answer == null || answer.trim().length() == 0) {
            return installDir;
        }
        return answer;
    }

    public static void install(File installDir, InstallProgressListener listener) throws IOException {
        URL url = Installer.class.getResource("/app.zip");
        URLConnection urlConnection = url.openConnection();
        // The resource's content length is the denominator for the progress percentage.
        long zipLength = urlConnection.getContentLength();

        unzip(new ProgressTrackingInputStream(urlConnection.getInputStream(), zipLength, listener), installDir, listener);

        // createL4JIniFile reads advantik.l4j.ini.tmpl from installDir, so it must run after
        // unzip; if the template is absent, FileInputStream throws FileNotFoundException.
        createSampleConfigFile(installDir);
        // create advantik.l4j.ini
        createL4JIniFile(installDir);
    }

    /**
     * Counts bytes passing through to the wrapped stream and reports the running share of
     * zipLength as a percent on every read.
     */
    private static class ProgressTrackingInputStream extends InputStream {
        private long bytesRead;
        private InputStream in;
        private long zipLength;
        private InstallProgressListener listener;

        public ProgressTrackingInputStream(InputStream in, long zipLength, InstallProgressListener listener) {
            this.in = in;
            bytesRead = 0;
            this.zipLength = zipLength;
            this.listener = listener;
        }

        protected void updateBytesRead(int length) {
            bytesRead += length;
            // The multiplication is done in long before dividing, so large archives do not
            // overflow; e.g. 500,000 of 2,000,000 bytes gives 100*500000/2000000 = 25.
            listener.updateOverallProgress((int) (100 * bytesRead / zipLength));
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public int read(byte b[]) throws IOException {
            int length = in.read(b);
            // Only positive counts are added, so the -1 end-of-stream marker never lowers the
            // total.
            if (length > 0) {
                updateBytesRead(length);
            }
            return length;
        }

        public int read(byte b[], int off, int len) throws IOException {
            int length = in.read(b, off, len);
            if (length > 0) {
                updateBytesRead(length);
            }
            return length;
        }

        public int read() throws IOException {
            int byt = in.read();
            if (byt != -1) {
                updateBytesRead(1);
            }
            return byt;
        }
    }

    private static void createSampleConfigFile(File installDir) throws IOException {
        // Overwritten on every install, unlike the ini file below; the resource name and target
        // name differ in word order.
        File file = new File(installDir + "/advantik.conf.tmpl");
        BufferedInputStream in = new BufferedInputStream(Installer.class.getResourceAsStream("/advantik.tmpl.conf"));
        try {
            byte data[] = new byte[16384];
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), data.length);
            try {
                int count;
                while ((count = in.read(data, 0, data.length)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void createL4JIniFile(File installDir) throws IOException {
        File file = new File(installDir, "advantik.l4j.ini");
        // An existing ini file is left untouched, so a reinstall keeps its contents.
        if (!file.exists()) {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(installDir, "advantik.l4j.ini.tmpl")));
            try {
                byte data[] = new byte[16384];
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), data.length);
                try {
                    int count;
                    while ((count = in.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    private static void unzip(InputStream in, File installDir, InstallProgressListener listener) throws IOException {
        // Progress reflects compressed bytes the buffer pulls from the tracking stream, which can
        // run ahead of the entry currently being written.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                byte data[] = new byte[16384];
                String entryName = entry.getName();
                listener.startedInstallingZipEntry(entryName);

                File file = new File(installDir, entry.getName()).getAbsoluteFile();
                // Parents are created first because an archive can list a file before, or without,
                // its directory entry.
                file.getParentFile().mkdirs();

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file), data.length);
                    try {
                        int count;
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so each loop copies exactly one entry.
                        while ((count = zis.read(data, 0, data.length)) != -1) {
                            dest.write(data, 0, count);
                        }
                    } finally {
                        dest.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }
}
