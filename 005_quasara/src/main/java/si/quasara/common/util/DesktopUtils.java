/*
 * Opens files, web pages and the mail client through java.awt.Desktop. Each method first checks
 * Desktop support and throws a localized UserException when it is missing. openFile logs any
 * failure and wraps it in a UserException that shows the file path. browse and mail rethrow
 * IOException and URISyntaxException as unchecked RuntimeExceptions.
 */
package si.quasara.common.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public class DesktopUtils {

	private static final Logger LOG = Logger.getLogger(DesktopUtils.class);

	public static void openFile(File file) {
		if (!Desktop.isDesktopSupported()) {
			throw new UserException(I18n.i18n("DesktopUtils.CannotOpenFile", "Opening files from Advantik is not supported on your operating system.\nYou can open the file manually. It is located at {0}", file.getAbsolutePath()));
		}

		try {
			// Besides IOException, Desktop.open throws IllegalArgumentException for a file that
			// does not exist; the catch of Exception turns that case into the same user message as
			// well.
			Desktop.getDesktop().open(file);
		} catch (Exception ex) {
			LOG.warn("Could not open file " + file, ex);
			throw new UserException(I18n.i18n("DesktopUtils.CannotOpenFile.Exception", "Cannot open file {0}.\nThere was an error: {1}", file.getAbsolutePath(), ex));
		}
	}
	
	public static void browse(String url) {
		if (!Desktop.isDesktopSupported()) {
			throw new UserException(I18n.i18n("DesktopUtils.CannotOpenBrowser", "Opening the web browser from Advantik is not supported on your operating system."));
		}

		try {
			// The string must parse as a URI as it is, so a URL with an unescaped space fails with
			// URISyntaxException.
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static void mail(String to, String cc, String bcc, String subject, String body) {
		if (!Desktop.isDesktopSupported()) {
			throw new UserException(I18n.i18n("DesktopUtils.CannotSendEmail", "Sending emails from Advantik is not supported on your operating system."));
		}
		
		try {
			// The three-argument URI constructor quotes illegal characters such as spaces in the recipient;
			// the parameter values are percent-encoded. Null fields become empty, so cc, bcc, subject and
			// body are always present as parameters.
			Desktop.getDesktop().mail(new URI(new URI("mailto", StringUtils.emptyIfNull(to) + "?cc=", null).toString() + encodeMailtoField(cc) + "&bcc=" + encodeMailtoField(bcc) + "&subject=" + encodeMailtoField(subject) + "&body=" + encodeMailtoField(body)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * URLEncoder uses form encoding, which writes a space as "+", and a mailto reader would show
	 * that as a literal plus. Replacing it makes "Hello World" become "Hello%20World".
	 */
	private static String encodeMailtoField(String value) throws IOException {
		return URLEncoder.encode(StringUtils.emptyIfNull(value), "UTF-8").replace("+", "%20");
	}
}
