/*
 * Installs the application by extracting a zip bundled on the classpath into a chosen directory,
 * then writing a config template and an ini file there. main opens a Swing form, or uses a console
 * dialogue when no display exists or when text mode is requested. The console path asks for
 * install type and directory, then calls install with a listener that prints each entry name.
 * install wraps the resource stream in a counting stream, so the listener also receives an overall
 * percentage as compressed bytes are consumed.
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
		
		// With --textonly, installation runs only when --forceupgrade is also present; the
		// argument right after it, if any, becomes the path, and no menu is shown.
		if( argList.contains("--textonly") ) {
			int i = argList.indexOf("--forceupgrade");
			if (i != -1) doTextInstall(true, i + 1 < argList.size() ? argList.get(i + 1) : null);
		}
		else {
			try {
				// Creating the frame throws HeadlessException where no display is available, which
				// sends control to the interactive text installer below.
				JFrame frame = new JFrame("Advantik setup");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

				InstallerForm form = new InstallerForm();
				frame.setContentPane(form);

				frame.setSize(550, 350);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
			catch (HeadlessException ex) {
				// no display available, fall back to the text installer
				doTextInstall(false, null);
			}
		}
	}

	private static void doTextInstall(boolean forceUpgrade, String path) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		String answer;
		// A forced upgrade skips the menu and acts as choice 2.
		if( forceUpgrade ) {
			answer = "2";
		}
		else {
			System.out.println("ADVANTIK Setup");
			System.out.println("");
			System.out.println("Select type of installation:");
			System.out.println("    1. New installation");
			System.out.println("    2. Upgrade existing installation");


			answer = getAnswer("Please select (1 or 2 and ENTER): ", in, "1", "2", "q");
		}

		// Both choices run the same extraction; only a forced upgrade supplies a path, otherwise
		// the user is asked for one. A null answer at end of input, or q, installs nothing.
		if( "1".equals(answer) ) doUpgrade(in, null);
		else if( "2".equals(answer) ) doUpgrade(in, (forceUpgrade ? path : null));
		else if( "q".equalsIgnoreCase(answer) ) {}
	}

	/**
	 * Repeats the question until a trimmed line matches one of possibleAnswers ignoring case, and
	 * returns the line as typed, so Q comes back as Q; end of input returns null.
	 */
	private static String getAnswer(String question, BufferedReader in, String ... possibleAnswers) throws IOException {
		while (true) {
			System.out.print(question);
			String line = in.readLine();
			if (line == null) return null;
			String answer = line.trim();
			for (String possibleAnswer : possibleAnswers) {
				if( possibleAnswer.equalsIgnoreCase(answer) ) return answer;
			}
		}
	}

	private static void doUpgrade(final BufferedReader in, String path) throws IOException {
		// A null path, from end of input at the prompt, ends the upgrade without installing.
		if (path == null) path = getInstallPath(in);
		if (path == null) return;

		File dir = new File(path);
		System.out.println("Installing into " + dir.getAbsoluteFile());

		install(dir, new InstallProgressListener() {

			@Override
			public void startedInstallingZipEntry(String zipEntryName) {
				System.out.println("Installing " + zipEntryName);
			}

			@Override
			public void updateOverallProgress(int percentSoFar) {
				// this is text installer so no progress visual
			}
		});

		System.out.println("Finished!");
		System.out.println("");
	}

	private static String getInstallPath(BufferedReader in) throws IOException {
		System.out.println("");
		System.out.print("Enter installation path [/usr/local/advantik]: ");

		String answer = in.readLine();
		if (answer == null) return null;
		// Blank input selects the default; any other answer is returned untrimmed.
		if( answer.trim().length() == 0 ) return "/usr/local/advantik";
		else return answer;
	}


	/**
	 * Extracts the bundled application zip into the installation directory and creates the config and ini files.
	 * @param installDir
	 * @param listener 
	 * @throws IOException 
	 */
	public static void install(File installDir, InstallProgressListener listener) throws IOException {
		
		URL url = Installer.class.getResource("/app.zip");
		
		URLConnection urlConnection = url.openConnection();
		// The content length is the total the progress percentages are measured against.
		long zipLength = urlConnection.getContentLength();
		
		
		unzip(new ProgressTrackingInputStream(urlConnection.getInputStream(), zipLength, listener), installDir, listener);
		
		// copy setup file for config
		createSampleConfigFile(installDir);

		// It reads advantik.l4j.ini.tmpl from installDir, not from the classpath, so that file
		// must exist there by this point.
		createL4JIniFile(installDir);
	}

	private static void createSampleConfigFile(File installDir) throws IOException {
		// Copies the classpath template to advantik.conf.tmpl in 16 KB chunks, replacing any
		// earlier copy on each run.
		File file = new File(installDir + "/advantik.conf.tmpl");
		BufferedInputStream in = new BufferedInputStream(Installer.class.getResourceAsStream("/advantik.tmpl.conf"));
		try {
			byte[] buf = new byte[16384];

			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), buf.length);
			try {
				int count;
				while ((count = in.read(buf, 0, buf.length)) != -1) {
					out.write(buf, 0, count);
				}
			}
			finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void createL4JIniFile(File installDir) throws IOException {
		// an existing ini file is kept, otherwise it is copied from the template
		File file = new File(installDir, "advantik.l4j.ini");
		if (!file.exists()) {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(installDir, "advantik.l4j.ini.tmpl")));
			try {
				byte[] buf = new byte[16384];

				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), buf.length);
				try {
					int count;
					while ((count = in.read(buf, 0, buf.length)) != -1) {
						out.write(buf, 0, count);
					}
				}
				finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	private static void unzip(InputStream in, File installDir, InstallProgressListener listener) throws IOException {
		ZipEntry entry;
        ZipInputStream zis = new ZipInputStream( new BufferedInputStream(in) );
        try {
			// Each entry is reported to the listener before it is written; paths resolve under
			// installDir, and parent folders are made first so a file entry may come before its
			// directory entry.
			while ((entry = zis.getNextEntry()) != null) {
				byte[] data = new byte[16384];
				String entryName = entry.getName();

				listener.startedInstallingZipEntry(entryName);

				File file = new File(installDir, entry.getName()).getAbsoluteFile();
				//Define Parent Folders & root checked.
				file.getParentFile().mkdirs();

				if (entry.isDirectory()) {
					file.mkdirs();   //create the Directory
					continue;
				}

				BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file), data.length);
				try {
					int count;
					// ZipInputStream returns -1 at the end of the current entry, not the whole
					// archive, so this loop copies just one file.
					while ((count = zis.read(data, 0, data.length)) != -1) {
						dest.write(data, 0, count);
					}
				}
				finally {
					dest.close();
				}
			}
        }
		finally {
			zis.close();
		}
	}

	/**
	 * Pass-through stream that counts the bytes handed to the zip reader and reports each new
	 * total as a percentage of the zip length.
	 */
	private static class ProgressTrackingInputStream extends InputStream {
		private long bytesRead;
		private InputStream in;
		private long zipLength;
		private InstallProgressListener listener;

		public ProgressTrackingInputStream(InputStream in, long zipLength, InstallProgressListener listener) {
			this.in = in;
			this.bytesRead = 0;
			this.zipLength = zipLength;
			this.listener = listener;
		}
		protected void updateBytesRead(int length) {
			bytesRead+=length;
			// The percentage is computed in long before narrowing: 2,500,000 of 10,000,000 bytes
			// gives 250,000,000 / 10,000,000 = 25, and integer division rounds down.
			listener.updateOverallProgress((int) ((100*bytesRead)/zipLength));
		}
		public long getBytesRead() {
			return bytesRead;
		}
		@Override
		public int read(byte[] b) throws IOException {
			int length = in.read(b);
			// Only positive counts are added, so end of stream (-1) and empty reads leave the
			// total unchanged.
			if (length > 0) updateBytesRead(length);
			return length;
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int length = in.read(b, off, len);
			if (length > 0) updateBytesRead(length);
			return length;
		}
		@Override
		public int read() throws IOException {
			int b = in.read();
			if (b != -1) updateBytesRead(1);
			return b;
		}
		@Override
		public void close() throws IOException {
			in.close();
		}
	}

}
