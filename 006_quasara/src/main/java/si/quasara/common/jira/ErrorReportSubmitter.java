/*
 * Sends an issue report as a multipart HTTP POST to one of two fixed URLs, optionally through a
 * proxy, and writes the same multipart body to a local file when the server cannot be reached or
 * answers with an error. submitInBackground runs submit on a new thread and forwards its progress
 * to an ErrorReportProgressBar on the Swing event thread. Attachment bytes are streamed through a
 * counting input stream whose running position is reported to a per-attachment subtask listener.
 * The isSendingErrorReport flag is true while such a background thread runs.
 */
package si.quasara.common.jira;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

import si.quasara.common.UserException;
import si.quasara.common.progress.CompositeTaskListenerNotifier;
import si.quasara.common.progress.LongRunningTaskAdapter;
import si.quasara.common.progress.LongRunningTaskListener;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class ErrorReportSubmitter {

	public static final Logger LOG = Logger.getLogger(ErrorReportSubmitter.class);

    private static final String MG_JIRA_URL = "http://issues.vendor.example/createLBAUTO";

    public static final String MG_MANUAL_ERROR_REPORT_URL = "http://issues.vendor.example/createLB";

    public static final SimpleDateFormat FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
	
    private String proxyHost;

    private Integer proxyPort;

    private String url;

    /**
     * Set at the start of the background thread and cleared in its finally block; a direct call to
     * submit never changes it.
     */
    private boolean isSendingErrorReport;

    public ErrorReportSubmitter(String proxyHost, Integer proxyPort) {
    	this(proxyHost, proxyPort, false);
    }
    
    public ErrorReportSubmitter(String proxyHost, Integer proxyPort, boolean isManual) {
        this.proxyHost = proxyHost;
        // A null port becomes 80, while a null host stays null, and submit then sends without a
        // proxy.
        this.proxyPort = ObjectUtils.coalesce(proxyPort, 80);
        // The URL is fixed here, so one instance always posts to the same endpoint.
        this.url = isManual ? ErrorReportSubmitter.MG_MANUAL_ERROR_REPORT_URL : ErrorReportSubmitter.MG_JIRA_URL;
    }

    /**
     * Returns at once; the bar may be null, in which case the report is still sent and only
     * logging records the outcome.
     */
    public void submitInBackground(final JiraIssue issue, final ErrorReportProgressBar progressBar) {
        new Thread() {
            @Override
            public void run() {
                isSendingErrorReport = true;
                try {
					LongRunningTaskListener submitListener = new LongRunningTaskListener() {
                        // Stays null until setMaximumProgress is called, and progress updates are
                        // ignored until then.
                        public Integer maximumProgress;

                        public void setMaximumProgress(Integer maximumProgress) {
                            this.maximumProgress = maximumProgress;
                        }

                        public void updateProgress(final Integer progress) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
									// Both values are read on the event thread, so an update
									// queued before the maximum arrives is dropped.
									if (progress == null || maximumProgress == null) {
										return;
									}
									// The multiplication is done in long so that large byte counts
									// cannot overflow int; e.g. progress 50 of maximum 200 gives
									// 25, corrected to 24, and 100 of 100 gives 100, corrected to
									// 99.
									int percent = (int) (100L * progress / maximumProgress);

                                    // never show the bar as complete until the submission has finished
                                    int correctedPercent = (int) (0.99 * percent);
									if (progressBar != null) {
										progressBar.setValue(correctedPercent);
										progressBar.setString(progressBar.getSendingText(correctedPercent));
									}
								}
                            });
                        }
                    };
					// Passes the constructor's fields, so the port here has already been defaulted
					// to 80.
					submit(issue, submitListener, proxyHost, proxyPort);
					if (progressBar != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
							// Only after submit returns normally does the bar reach its maximum
							// and show the finished text.
							progressBar.setValue(progressBar.getMaximum());
							progressBar.setString(progressBar.getFinishedText());
							progressBar.revalidate();
						}
					});
					}
                } catch (final Exception ex) {
                    LOG.error("Error sending error report", ex);
					if (progressBar != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
							// The maximum is reset to 100 so the bar shows an empty error state
							// regardless of its earlier range.
							progressBar.setMaximum(100);
							progressBar.setValue(0);
							progressBar.setString(progressBar.getErrorText());
						}
					});
					}
					// A UserException, such as the issue's version-not-supported exception, is
					// rethrown and so ends the thread uncaught; every other failure is only logged
					// and shown on the bar.
					if (ex instanceof UserException) {
						throw (UserException) ex;
					}
                } finally {
                    isSendingErrorReport = false;
                }
            }
        }.start();
    }


    /**
     * @throws IOException
     */
    public void submit(JiraIssue issue, LongRunningTaskListener longRunningTaskListener, String proxyHost, Integer proxyPort) throws IOException {
        // Blocks until the server answers; with a null proxyHost the request goes out directly.
        LOG.info("Submitting error report to " + url);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(createMultiPartParts(issue, longRunningTaskListener));
        DefaultHttpClient client = new DefaultHttpClient();
        if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        try {
            HttpResponse httpResponse = client.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 throws a RuntimeException, which the IOException handler
            // below does not catch, so no file is saved in this case.
            if (statusCode != HttpStatus.SC_OK) {
				LOG.error("Webserver returned status code " + statusCode);
                throw new RuntimeException("webserver returned status code " + statusCode);
            }
            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without their line breaks before the prefix checks below.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String response = sb.toString();
            // An answer beginning with "ERROR:" is a failure even though the status was 200.
            if (response.startsWith("ERROR:")) {
                if (response.startsWith("ERROR: Version no longer supported")) {
					// A rejected version is thrown as the issue's own exception and is not written
					// to disk.
					throw issue.getVersionNotSupportedException();
				} else {
					LOG.error("Could not submit error report: " + response);
                    // Other server errors keep a local copy before failing.
                    saveToDisk(issue);
                    throw new RuntimeException("Error on server.");
                }
            } else {
                LOG.info("Successfully submitted error report. Webserver returned: " + response);
            }
        } catch (IOException ex) {
            // we couldn't communicate with jira at all
            // save report in local directory as fallback
            LOG.error("Could not submit error report to jira", ex);
			// The IOException is rethrown after the copy is written, so the caller still sees the
			// original failure.
			saveToDisk(issue);
            throw ex;
        } finally {
            // Runs on every path, so each call creates and shuts down its own client.
            httpPost.releaseConnection();
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Failures here are only logged, so the exception from submit is the one the caller receives.
     */
    private void saveToDisk(final JiraIssue issue) {
        LOG.info("Writing error report to disk");
        try {
            // Builds a new entity with a LongRunningTaskAdapter in place of the caller's listener,
            // so the attachments are read again from their files.
            MultipartEntity multipartRequest = createMultiPartParts(issue, new LongRunningTaskAdapter());
            File file = getErrorReportFileName();
            // Creates the error_reports directory under the user directory if it is missing.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                multipartRequest.writeTo(out);
            } finally {
                out.close();
            }
			LOG.info("Error report written to " + file.getName());
        } catch (IOException e) {
            LOG.error("Could not write error report to disk", e);
        }
    }

    /**
     * Returns a name built from the current time to the millisecond, an underscore and a random
     * four-digit suffix.
     */
    private File getErrorReportFileName() {
        // access is synchronized because the shared format is not thread-safe
        String datePart;
        synchronized (FILENAME_DATE_FORMAT) {
            datePart = FILENAME_DATE_FORMAT.format(new Date());
        }
        // nextInt(9000) yields 0 to 8999, so the suffix runs from 1000 to 9999 and always has four
        // digits.
        String filename = datePart + "_" + (1000 + new Random().nextInt(9000)) + ".multipart.txt";
        File dir = new File(FileUtils.getAdvantikUserDir(), "error_reports");
        return new File(dir, filename);
    }

    /**
     * Throws IOException when an attachment file cannot be opened, since each file body opens its
     * file when built.
     */
    private static MultipartEntity createMultiPartParts(JiraIssue issue, LongRunningTaskListener taskListener) throws IOException {
        MultipartEntity entity = new MultipartEntity();
        // The type id part is left out when the id is null and uses StringBody's default charset.
        if (issue.getIssueTypeId() != null) {
			entity.addPart("issueTypeId", new StringBody(issue.getIssueTypeId().toString()));
		}
        Charset charset = Charset.forName("UTF-8");
        // Null text fields are sent as empty parts in UTF-8, so these five parts are always
        // present.
        entity.addPart("reporter", new StringBody(StringUtils.emptyIfNull(issue.getReporter()), charset));
        entity.addPart("affectsVersion", new StringBody(StringUtils.emptyIfNull(issue.getAffectsVersion()), charset));
        entity.addPart("summary", new StringBody(StringUtils.emptyIfNull(issue.getSummary()), charset));
        entity.addPart("environment", new StringBody(StringUtils.emptyIfNull(issue.getEnvironment()), charset));
        entity.addPart("description", new StringBody(StringUtils.emptyIfNull(issue.getDescription()), charset));
		CompositeTaskListenerNotifier notifier = new CompositeTaskListenerNotifier(taskListener);
        int i = 0;
        // Parts are named part1, part2 and so on in attachment order because i is incremented
        // before use.
        for (JiraAttachment attachment : issue.getAttachments()) {
			String filename = attachment.getFileName();
            File file = attachment.getFile();
            if (attachment.getContentType() == null) {
				// Each attachment gets its own subtask listener from a notifier wrapping the
				// caller's listener.
				entity.addPart("part" + ++i, new MyFileBody(filename, file, notifier.createSubtaskListener()));
            } else {
				entity.addPart("part" + ++i,
						new MyFileBody(filename, file, notifier.createSubtaskListener(), attachment.getContentType()));
			}
        }
        return entity;
    }

    public boolean isSendingErrorReport() {
        return isSendingErrorReport;
    }

    /**
     * Replaces FileBody's writing so that the bytes pass through a ProgressTrackingInputStream.
     */
    private static class MyFileBody extends FileBody {
		private String filename;
		private File file;
		private LongRunningTaskListener taskListener;

        private MyFileBody(String filename, File file, LongRunningTaskListener taskListener) throws FileNotFoundException {
			super(file);
			this.filename = filename;
			this.file = file;
            this.taskListener = taskListener;
            // The file length, cast to int, becomes this attachment's maximum progress.
            this.taskListener.setMaximumProgress((int) file.length());
        }

        private MyFileBody(String filename, File file, LongRunningTaskListener taskListener, String mimeType) throws FileNotFoundException {
			// Passes a null charset along with the MIME type.
			super(file, filename, mimeType, null);
            this.file = file;
            this.filename = filename;
            this.taskListener = taskListener;
            this.taskListener.setMaximumProgress((int) file.length());
		}

        @Override
		public String getFilename() {
			return filename;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
			}
            // A new stream is opened on each call, so writing the body a second time reads the
            // file again from the start.
            ProgressTrackingInputStream in = new ProgressTrackingInputStream(file, taskListener);
            try {
                byte[] tmp = new byte[4096];
                int l;
                // Copies in chunks of up to 4096 bytes, reporting progress after each chunk.
                while ((l = in.read(tmp)) != -1) {
                    out.write(tmp, 0, l);
                }
                out.flush();
			} finally {
                in.close();
			}
		}

    }

	/**
	 * Delegates every read to a FileInputStream and reports the running byte count after each read
	 * that returns data.
	 */
	private static class ProgressTrackingInputStream extends InputStream {

		private LongRunningTaskListener taskListener;

		/**
		 * Total bytes read or skipped so far; this is the value passed to the listener.
		 */
		private long pos;
        private FileInputStream in;

        private ProgressTrackingInputStream(File file, LongRunningTaskListener taskListener) throws FileNotFoundException {
            this.taskListener = taskListener;
            this.in = new FileInputStream(file);
		}

		@Override
		public int read() throws IOException {
            int b = in.read();
			// End of stream (-1) leaves the count and progress unchanged.
			if (b != -1) {
				pos++;
                updateProgress();
			}
			return b;
		}

		@Override
		public int read(byte b[]) throws IOException {
			int count = in.read(b);
			if (count != -1) {
				pos += count;
                updateProgress();
			}
			return count;
		}

        /**
		 * @see java.io.InputStream#read(byte[], int, int) 
		 */
        @Override
		public int read(byte b[], int off, int len) throws IOException {
            int count = in.read(b, off, len);
			if (count != -1) {
				pos += count;
                updateProgress();
			}
			return count;
		}

        /**
		 * @see java.io.InputStream#skip(long) 
		 */
        @Override
		public long skip(long n) throws IOException {
            long count = in.skip(n);
			if (count != -1) {
				// Skipped bytes also count as progress.
				pos += count;
                updateProgress();
			}
			return count;
		}


		/**
		 * @see java.io.InputStream#available() 
		 */
        @Override
		public int available() throws IOException {
            return in.available();
		}

		/**
		 * @see java.io.InputStream#close() 
		 */
        @Override
		public void close() throws IOException {
            in.close();
		}

		
		/**
		 * @see java.io.InputStream#mark(int) 
		 */
        @Override
		public void mark(int readlimit) {
			// NA
		}

		/**
		 * @see java.io.InputStream#markSupported() 
		 */
        @Override
		public boolean markSupported() {
			// Reports no mark support, and mark above does nothing.
			return false;
		}

		/**
		 * @see java.io.InputStream#reset() 
		 */
        @Override
		public void reset() throws IOException {
			// The count is cleared before delegating, so progress drops to 0.
			pos = 0;
            in.reset();
            updateProgress();
		}

        private void updateProgress() {
            // A null listener turns progress reporting off.
            if (taskListener != null) {
                taskListener.updateProgress((int) pos);
            }
        }
    }
}
