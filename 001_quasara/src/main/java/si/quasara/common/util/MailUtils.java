/*
 * Opens the user's mail client to compose a message, or sends mail directly over SMTP. composeMail
 * with no attachments goes to DesktopUtils when the desktop API is available. Otherwise it builds
 * a shell command from the workstation's client path and command template, fills the {from}, {to},
 * {cc}, {bcc}, {subject}, {body} and {attachment} placeholders, and runs it through
 * RuntimeCommandExecutor. sendMail builds an HTML MimeMessage and sends it through an
 * authenticated SMTP transport with STARTTLS, logging failures instead of throwing them.
 */
package si.quasara.common.util;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import java.awt.Desktop;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.UserException;
import si.quasara.common.gui.RuntimeCommandExecutor;

public class MailUtils {

    public static final Logger LOG = org.apache.log4j.Logger.getLogger(MailUtils.class);

	/**
	 * With no attachments this call takes the desktop path when it is supported, and the external
	 * command otherwise.
	 */
	public static void composeMail(String to) {
        final File[] NO_FILES = new File[0];
		composeMail(to, null, null, null, null, NO_FILES);
	}

	public static void composeMail(String to, String cc, String bcc, String subject, String body, File... attachments) {
		composeMail(null, to, cc, bcc, subject, body, attachments);
	}

	/**
	 * The from address is used only by the command template; the desktop branch never receives it.
	 * A null attachments array counts as zero attachments.
	 */
	public static void composeMail(String from, String to, String cc, String bcc, String subject, String body, File... attachments) {
		int attachmentsCount = attachments == null ? 0 : attachments.length;
		// The desktop branch cannot carry files, so any attachment forces the configured external
		// client, as does a platform without desktop support.
		if (attachmentsCount == 0 && Desktop.isDesktopSupported()) {
			DesktopUtils.mail(to, cc, bcc, subject, body);
		} else {

			// retrieve mail command
			String composeMailCommand;
			// More than one attachment asks for the multi-attachment template. A null result means
			// no client or client path is configured, which becomes a UserException.
			composeMailCommand = getMailCommand(attachmentsCount > 1);
			if (composeMailCommand == null) {

				throw new UserException(I18n.i18n("MailUtils.ComposeMailCommandNotSpecified", "Email client is not set."));
			}

			// construct compose command
			composeMailCommand = composeMailCommand.replace("{from}", StringUtils.emptyIfNull(from));
			composeMailCommand = composeMailCommand.replace("{to}", StringUtils.emptyIfNull(to));
			composeMailCommand = composeMailCommand.replace("{cc}", StringUtils.emptyIfNull(cc));
			composeMailCommand = composeMailCommand.replace("{bcc}", StringUtils.emptyIfNull(bcc));
			composeMailCommand = composeMailCommand.replace("{subject}", StringUtils.emptyIfNull(subject));
			composeMailCommand = composeMailCommand.replace("{body}", StringUtils.emptyIfNull(body));
			// The attachment text is built by getAttachentCommandPart; its format depends on how
			// many files there are.
			composeMailCommand = composeMailCommand.replace("{attachment}", getAttachentCommandPart(attachments));

			// For one specific client, an empty recipient leaves " /m  /a" with a double space.
			// The empty /m switch is then dropped, giving " /a".
			if (composeMailCommand.toLowerCase().contains("outlook") && composeMailCommand.contains(" /m  /a")) {
				composeMailCommand = composeMailCommand.replace(" /m  /a", " /a");
			}
			// execute compose command
			try {
                // The logged command includes the subject and body text as substituted.
                LOG.info("Executing compose mail command: " + composeMailCommand);
                new RuntimeCommandExecutor().executeCommand(composeMailCommand);
			} catch (UserException ex) {
				// Executor failures are rethrown as a UserException whose localized message embeds
				// the original exception text.
				throw new UserException(ex, I18n.i18n("MailUtils.ErrorSendingMail",
						"Cannot send mail with attachment because an error accoured while opening system mail client: {0}", new Object[]{ex.toString()}));
			}
		}
	}

	private static CharSequence getAttachentCommandPart(File[] attachments) {
		if (attachments == null) {
			return "";
		} else if (attachments.length == 1) {
			return attachments[0].getAbsolutePath().replace("\\", "/");
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (File attachment : attachments) {
			if (attachment != null) {
				if (!first) {
					sb.append(",");
				}
				sb.append("file://");
				sb.append(attachment.getAbsolutePath().replace("\\", "/"));
				first = false;
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the client path, a space, then the template. The multi-attachment template is used
	 * only when it is requested and non-empty; otherwise the single-attachment template is used. A
	 * missing client or an empty path returns null.
	 */
	private static String getMailCommand(boolean multipleAttachments) {
		Workstation workstation = Workstation.currentWorkstation();
		if (workstation.getEmailClient() == null || StringUtils.isEmptyOrNull(workstation.getEmailClientPath())) {
			return null;
		}
		return workstation.getEmailClientPath() + " " +
				(multipleAttachments && !StringUtils.isEmptyOrNull(workstation.getEmailClient().getComposeMailCommandMultipleAttachments())
						? workstation.getEmailClient().getComposeMailCommandMultipleAttachments()
						: workstation.getEmailClient().getComposeMailCommand() );
	}

    /**
     * Recipients may be a comma-separated list, since InternetAddress.parse splits it. The server
     * host, port 587 and the account are fixed in the code. MessagingException and
     * GeneralSecurityException are only logged as warnings, so callers cannot tell whether the
     * mail was sent.
     */
    public static void sendMail(String sender, String recipient, String subject, String body) {
        try {

            // Building this JavaMail socket factory is what can throw GeneralSecurityException. It
            // is used for the TLS connection after STARTTLS.
            MailSSLSocketFactory sf = new MailSSLSocketFactory();

            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.ssl.socketFactory", sf);
            Session session = Session.getInstance(props);

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(sender));
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(recipient));
            message.setSubject(subject);
            // The body is sent as UTF-8 HTML, so markup such as <br /> renders, and non-ASCII
            // characters survive.
            message.setContent(body, "text/html; charset=UTF-8");
            // saveChanges updates the MIME headers to match the content before the message is
            // sent.
            message.saveChanges();

            // The finally block closes the transport even when connect or sendMessage fails.
            SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
            try {
                transport.connect("smtp.mail.example", 587, "mailer@mail.example", "SMTP_PASSWORD_PLACEHOLDER");
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }

        } catch (MessagingException e) {
            LOG.warn("Could not send mail", e);
        } catch (GeneralSecurityException e) {
            LOG.warn("Could not send mail", e);
        }
    }

    /**
     * Manual test entry point: it sends a fixed sample whose subject and body contain accented
     * characters, to check UTF-8 encoding end to end.
     */
    public static void main(String[] args) {
        sendMail("sender@mail.example", "recipient@mail.example", "Test šumniki čšćđž",
                "sledijo šumniki čšćđžČŠĆĐŽ <br /> bla <br /> <a href=\"https://www.google.si/maps/place/Example Street 1\">Naslov</a>");
    }

}
