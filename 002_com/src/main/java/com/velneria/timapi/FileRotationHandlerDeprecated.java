package com.velneria.timapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import com.velneria.timapi.protocol.TimeDate;

/**
 * This is a custom implementation of a {@link Handler} for a simple {@link FileHandler} based log file rotation.
 * The log file name contains the date allowing to write one log file per day.
 * In addition this {@link FileRotationHandlerDeprecated} can retain only a certain number of log files and deletes older log files.<br>
 * The configuration of this {@link FileRotationHandlerDeprecated} can be done by properties in the addition to the default properties:<br>
 * <ul>
 * <li><code>com.velneria.timapi.FileRotationHandler.directory=/tmp</code> directory for the log files (default working directory)</li>
 * <li><code>com.velneria.timapi.FileRotationHandler.level=FINEST</code> logging level (default Level.ALL)</li>
 * <li><code>com.velneria.timapi.FileRotationHandler.prefix=TimApi-</code> predefix for the log file names (default TimApi-)</li>
 * <li><code>com.velneria.timapi.FileRotationHandler.retainFileCount=7</code> number of retained log files (default 7)</li>
 * <li><code>com.velneria.timapi.FileRotationHandler.formatter=xy.z</code> formatter (default {@link SimpleLineLogFormatter})</li>
 * </ul>
 */
public class FileRotationHandlerDeprecated extends Handler {
	/** directory for the log files */
	private File logDirectory = null;
	
	/** predefix for the log file names */
	private String logFilePrefix;
	
	/** current log file */
	private FileHandler logFile = null;
	
	/** date of the current log file */
	private TimeDate logDate = null;
	
	/** number of recent log files */
	private int retainFileCount = 7;
	
	/** number of log files per archive */
	private int fileCountPerArchive = 30;
	
	/** number of recent archive files */
	private int retainArchiveCount = 3;
	
	/** file header of a new log file, it can be <code>null</code> */
	private String newFileHeader = null;
	
	/** do we have to write out the header? */ 
	private boolean doPrintHeader = false;

	/**
	 * Constructor.
	 *  
	 * @throws IOException
	 *             The directory for the log files can not be created.
	 * @throws ClassNotFoundException
	 *             The formatter defined in the log manager properties can not be instantiated.
	 * @see FileRotationHandlerDeprecated#FileRotationHandlerDeprecated(String, String, Formatter)
	 */
	public FileRotationHandlerDeprecated() throws IOException, ClassNotFoundException {
		this(null, null, null);
	}
	
	/**
	 * Constructor.
	 *  
	 * @param directory directory for the log files (can be <code>null</code>)
	 * @param logFilePrefix predefix for the log file names (can be <code>null</code>)
	 * @param formatter {@link Formatter} to be used (can be <code>null</code>)
	 * 
	 * @throws IOException
	 *             The directory for the log files can not be created.
	 * @throws ClassNotFoundException
	 *             The formatter defined in the log manager properties can not be instantiated.
	 */
	public FileRotationHandlerDeprecated(String directory, String logFilePrefix, Formatter formatter) throws IOException, ClassNotFoundException {
		// Settings are resolved in a fixed order: an explicit argument, then the LogManager
		// property, then the built-in default.
		LogManager lm = LogManager.getLogManager();

		// An unknown level name makes Level.parse throw IllegalArgumentException, so construction
		// fails instead of falling back to ALL.
		String s = lm.getProperty("com.velneria.timapi.FileRotationHandler.level");
		if (s == null) {
			setLevel(Level.ALL);
		} else {
			setLevel(Level.parse(s));
		}
		
		if (logFilePrefix == null) {
			logFilePrefix = lm.getProperty("com.velneria.timapi.FileRotationHandler.prefix");
		}
		if (logFilePrefix == null) {
			logFilePrefix = "TimApi-";
		}
		this.logFilePrefix = logFilePrefix;
		
		s = lm.getProperty("com.velneria.timapi.FileRotationHandler.retainFileCount");
		if (s == null) {
			retainFileCount = 7;
		} else {
			// A configured value below 1 is raised to 1, so at least the current day's file is
			// kept. A non-numeric value throws NumberFormatException out of the constructor.
			retainFileCount = Math.max(Integer.parseInt(s), 1);
		}
		
		s = lm.getProperty("com.velneria.timapi.FileRotationHandler.formatter");
		if (s == null) {
			setFormatter(new SimpleLineLogFormatter());
		} else {
			try {
				// The class needs an accessible no-argument constructor. Any failure, including a
				// class that is not a Formatter, is reported as ClassNotFoundException.
				setFormatter((Formatter) Class.forName(s).newInstance());
			} catch (Exception e) {
				e.printStackTrace();
				throw new ClassNotFoundException("Can not instanciate class " + s);
			}
		}
		
		if (directory == null) {
			directory = lm.getProperty("com.velneria.timapi.FileRotationHandler.directory");
		}
		if (directory == null) {
			// Without an argument or a property, the process working directory is used.
			directory = System.getProperty("user.dir");
		}
		logDirectory = new File(directory);
		// mkdirs also returns false when a plain file already has this name, so that case ends in
		// the IOException too.
		if (!logDirectory.isDirectory()) {
			if (!logDirectory.mkdirs()) {
				throw new java.io.IOException("Can not create directory '" + logDirectory + "'");
			}
		}
	}
	
	/**
	 * Retrieve the current number of retained log files.
	 * @return The current number of retained log files.
	 */
	public synchronized int getRetainFileCount() {
		return retainFileCount;
	}
	
	/**
	 * Define the new number of retained log files.
	 * @param retainFileCount The new number of retained log files.
	 */
	public synchronized void setRetainFileCount(int retainFileCount) {
		// The configuration path clamps values below 1, but this setter rejects them.
		if (retainFileCount < 1) throw new IllegalArgumentException("count is less than 1");
		this.retainFileCount = retainFileCount;
	}
	
	/**
	 * Retrieve the current number of log files per archive.
	 * @return The current number of log files per archive.
	 */
	public synchronized int getFileCountPerArchive() {
		return fileCountPerArchive;
	}

	/**
	 * Define the new number of log files per archive.
	 * It has to be within the range of [0..N].
	 * @param fileCountPerArchive The new number of log files per archive.
	 */
	public synchronized void setFileCountPerArchive(int fileCountPerArchive) {
		// Zero is accepted and turns archiving off (see archiveLogFile).
		if (fileCountPerArchive < 0) throw new IllegalArgumentException();
		this.fileCountPerArchive = fileCountPerArchive;
	}
	
	/**
	 * Retrieve the current number of retained archive files.
	 * @return The current number of retained archive files.
	 */
	public synchronized int getRetainArchiveCount() {
		return retainArchiveCount;
	}
	
	/**
	 * Define the new number of retained archive files.
	 * It has to be within the range of [0..N].
	 * @param retainArchiveCount The new number of retained archive files.
	 */
	public synchronized void setRetainArchiveCount(int retainArchiveCount) {
		// Zero is accepted and turns archiving off. The next archiving run then deletes the
		// existing archives.
		if (retainArchiveCount < 0) throw new IllegalArgumentException();
		this.retainArchiveCount = retainArchiveCount;
	}
	
	/**
	 * Retrieve the current new log file header.
	 * @return The current new log file header.
	 */
	public synchronized String getNewFileHeader() {
		return newFileHeader;
	}
	
	/**
	 * Define the new log file header.
	 * The new log file header is printed at the very beginning of the log file.
	 * @param newFileHeader The new log file header (can be <code>null</code>).
	 */
	public synchronized void setNewFileHeader(String newFileHeader) {
		this.newFileHeader = newFileHeader;
	}
	
	/* (non-Javadoc)
	 * @see java.util.logging.Handler#close()
	 */
	@Override
	public synchronized void close() {
		closeLogFile();
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public synchronized void flush() {
		if (logFile != null) {
			logFile.flush();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		// if a new date (a new day) starts we need a new file
		if (logFile == null) {
			// publish closes the file after every record, so logFile is normally null here and
			// logDate is taken fresh on each call. A change of day against the previous logDate
			// asks for the header to be written into the new file.
			TimeDate now = new TimeDate();
			if ((logDate != null) && ((now.getYear() != logDate.getYear()) || (now.getMonth() != logDate.getMonth()) || (now.getDay() != logDate.getDay()))) {
				doPrintHeader = true;
			}
			logDate = now;
		} else {
			TimeDate now = new TimeDate();
			// Only the calendar day matters. A change of day closes the open file and asks for the
			// header to be written into the new one.
			if ((now.getYear() != logDate.getYear()) || (now.getMonth() != logDate.getMonth()) || (now.getDay() != logDate.getDay())) {
				closeLogFile();
				logDate = now;
				doPrintHeader = true;
			}
		}
		
		if (logFile == null) {
			try {
				// If opening fails, the record is dropped after the stack trace is printed, and
				// retention is skipped.
				openLogFile();
			} catch (SecurityException | IOException e) {
				e.printStackTrace();
				closeLogFile();
				return;
			}
			// Retention runs after the new file exists, so today's file counts toward
			// retainFileCount.
			retainLogFiles();
		}

		logFile.publish(record);

		// Closing after each record means the file and its FileHandler lock are not held between
		// records.
		closeLogFile(); // after each log entry the file is closed
	}
	
	/**
	 * Open a new log file.
	 * @throws IOException In case the log file can not be opened.
	 */
	protected void openLogFile() throws IOException {
		closeLogFile();
		// The name is the prefix, the eight-digit yyyyMMdd day and ".log". extractDateFromFilename
		// relies on this layout.
		File file = new File(logDirectory, logFilePrefix + logDate.format("yyyyMMdd") + ".log");
		// The path is used as a FileHandler pattern, so '%' sequences in the directory or prefix
		// are expanded. Append mode continues an existing file for the same day.
		logFile = new FileHandler(file.getAbsolutePath(), true);
		// These settings are copied before the header is published, so the header already goes
		// through this handler's formatter, filter and level.
		logFile.setEncoding(this.getEncoding());
		logFile.setErrorManager(this.getErrorManager());
		logFile.setFilter(this.getFilter());
		logFile.setFormatter(this.getFormatter());
		logFile.setLevel(this.getLevel());
		
		if (doPrintHeader) {
			doPrintHeader = false;
			// The header is written as an INFO record. A null header yields a record with a null
			// message.
			logFile.publish(new LogRecord(Level.INFO, newFileHeader));
		}
	}
	
	/**
	 * Closes the current log file.
	 */
	protected void closeLogFile() {
		// Returns at once when no file is open, so it may be called repeatedly.
		if (logFile == null) return;
		logFile.flush();
		logFile.close();
		logFile = null;
	}
	
	/**
	 * Makes sure that only the most recent number of log files are retained.
	 * Older log files will be deleted.
	 * The number of retained log files is given by {@link #getRetainFileCount()}.
	 * If the filename doesn't fit, the file is ignored.
	 */
	protected void retainLogFiles() {
		// Only names with the prefix and ".log" are candidates. Names whose date part does not
		// parse are left untouched.
		List<File> logFiles = new ArrayList<File>(Arrays.asList(logDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(logFilePrefix) && name.endsWith(".log");
			}
		})));
		List<File> invalidFiles = new ArrayList<File>();
		for (File file: logFiles) {
			try {
				extractDateFromFilename(file.getCanonicalPath());
			} catch (Exception e) {
				invalidFiles.add(file);
			}
		}
		logFiles.removeAll(invalidFiles);

		if (logFiles.size() <= retainFileCount) return;
		
		// Sorted newest first, so every index from retainFileCount on is an older file. For
		// example, with 7 retained and 10 files, indexes 7 to 9 are archived and deleted.
		logFiles.sort(new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				try {
					return extractDateFromFilename(o2.getCanonicalPath()).compareTo(extractDateFromFilename(o1.getCanonicalPath()));
				} catch (Exception e) {
					// all files are filtered for good name - so we will never come in here
					return 0;
    	  		}
			}
		});
		
		for (int i = retainFileCount; i < logFiles.size(); i++) {
			try {
				// Each file is archived before it is deleted. On the first failure the loop stops,
				// and that file and any older ones wait for the next rotation.
				archiveLogFile(logFiles.get(i));
				if (!logFiles.get(i).delete()) {
					throw new IOException(String.format("Failed deleting file '%s'", logFiles.get(i).getCanonicalFile()));
				}
			} catch (Exception e) {
				// in case we can not delete a file we are going to stop here
				break;
			}
		}
	}

	protected void archiveLogFile(File file) throws IOException {
		List<File> archives = new ArrayList<File>(Arrays.asList(logDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(logFilePrefix) && name.endsWith(".zip");
			}
		})));

		// archiving is disabled - only the existing archives are removed
		if ((fileCountPerArchive == 0) || (retainArchiveCount == 0)) {
			for (File f:archives) {
				if (f.delete()) {
					//OK
				}
			}
			return;
		}
		
		// try to extract the date from the archive
		List<File> invalidArchives = new ArrayList<>();
		for (File candidate: archives) {
			try {
				extractDateFromFilename(candidate.getCanonicalPath());
			} catch (Exception e) {
				invalidArchives.add(candidate);
			}
		}
		archives.removeAll(invalidArchives);
		
		// sort the archives reverse by date (newest first)
		archives.sort(new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				try {
					return extractDateFromFilename(o2.getCanonicalPath()).compareTo(extractDateFromFilename(o1.getCanonicalPath()));
				} catch (Exception e) {
					// all files are filtered for good name - so we will never come in here
					return 0;
    	  		}
			}
		});
		
		// extract the first file to get the current archive date for the new file
		// and to check if we can merge (the number of files)
		
		File target;
		boolean copyOld = false;

		// create a temporary ZIP file
		target = new File(logDirectory, "_timapilog.zip.temporary");
		if (target.exists()) {
			if (!target.delete()) {
				throw new IOException(String.format("Can not delete file '%s'", "_timapilog.zip.temporary"));
			}
		}
		
		FileOutputStream zipStream = null;
		ZipOutputStream out = null;
		try {
			zipStream = new FileOutputStream(target);
			out = new ZipOutputStream(zipStream);
			out.setLevel(Deflater.BEST_COMPRESSION);
			byte[] buf = new byte[1024];

			// if we find an archive to merge we can - if not - we create a new archive if possible
			File firstArchive = null;
			if (!archives.isEmpty()) {
				firstArchive = archives.get(0);
				
				ZipFile archive = null;
				try {
					archive = new ZipFile(firstArchive);

					// Merging happens only while the newest archive has fewer entries than the
					// limit. With a limit of 30, an archive holding 29 entries grows to 30; one
					// holding 30 leads to a new archive.
					copyOld = archive.size() < fileCountPerArchive;

					if (copyOld) {
						Enumeration<? extends ZipEntry> entries = archive.entries();
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							// add ZIP entry to output stream.
							out.putNextEntry(entry);
							// transfer bytes from the ZIP file to the output file
							InputStream in = archive.getInputStream(entry);
							int len;
							while ((len = in.read(buf, 0, buf.length)) != -1) {
								out.write(buf, 0, len);
							}
							out.closeEntry();
						}
					}
					archive.close();
					archive = null;
				} catch (IOException e) {
					if (archive != null) {
						archive.close();
						archive = null;
					}
					throw e;
				}
			}

			{
				// compress the given file and add it in the archive file
				ZipEntry entry = new ZipEntry(file.getName());
				// The entry keeps the log file's modification time, not the archiving time.
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);

				FileInputStream in = new FileInputStream(file);
				int len;
				while ((len = in.read(buf, 0, buf.length)) != -1) {
					out.write(buf, 0, len);
				}
				in.close();
				in = null;
				out.closeEntry();
			}

			// finish writes the ZIP central directory. The rename below happens only after the
			// stream is fully closed.
			out.finish();
			out.close();
			out = null;

			zipStream.flush();
			zipStream.close();
			zipStream = null;
			
			// delete the corresponding files
			if (copyOld) {
				if (!firstArchive.delete()) {
					throw new IOException(String.format("Can not delete file '%s'", firstArchive.getCanonicalPath()));
				}
				for (int i=retainArchiveCount; i < archives.size(); i++) {
					if (!archives.get(i).delete()) {
						throw new IOException(String.format("Can not delete file '%s'", archives.get(i).getCanonicalPath()));
					}
				}
			} else {
				// A new archive takes one slot, so deletion starts one index earlier. With 3,
				// indexes 0 and 1 plus the new archive remain.
				firstArchive = null;
				for (int i=retainArchiveCount-1; i < archives.size(); i++) {
					if (!archives.get(i).delete()) {
						throw new IOException(String.format("Can not delete file '%s'", archives.get(i).getCanonicalPath()));
					}
				}
			}
			
			if (firstArchive == null) {
				// A new archive is named after logDate, the current day, not the date of the log
				// it contains.
				firstArchive = new File(logDirectory, logFilePrefix + logDate.format("yyyyMMdd") + ".zip");
			}
			if (!target.renameTo(firstArchive)) {
				throw new IOException("Failed renaming log file");
			}
			// Setting target to null tells the finally block that the temporary file was consumed
			// by the rename.
			target = null;
			
		} catch (IOException e) {
			e.printStackTrace(); // in case an exception occurs log the exception and rethrow to the caller for proper handling
			throw e;
		} finally {
			// The streams are non-null here only when an exception left them open. In that case
			// the temporary file is also removed.
			if (out != null) {
				out.finish();
				out.close();
				out = null;
			}
			if (zipStream != null) {
				zipStream.flush();
				zipStream.close();
				zipStream = null;
			}
			if (target != null) {
				if (target.exists()) {
					if (!target.delete()) {
						// in case the temporary file still exists - we can not do anything as far as I know
						// we probably can not even delete it on the next start
					}
				}
				target = null;
			}
		}
	}

	/**
	 * SimpleDateFormat holds state. Here it is reached only through the synchronized publish.
	 */
	private final SimpleDateFormat	timeFormatter	= new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	private Date extractDateFromFilename(String filename) throws ParseException {
		// For a name of the form prefix + yyyyMMdd + ".log", this keeps the text between the
		// prefix and the first '.'. Any exception, including a name without '.', is caught by the
		// callers, which then treat the file as not matching.
		filename = new File(filename).getName();
		filename = filename.substring(logFilePrefix.length());
		filename = filename.substring(0, filename.indexOf('.'));
		return timeFormatter.parse(filename);
	}
	
}
