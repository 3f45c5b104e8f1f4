/*
 * Opens mail drafts in the user's mail client and, separately, sends HTML mail over SMTP. Without
 * attachments, composeMail hands the fields to DesktopUtils when the desktop is supported.
 * Otherwise, or when files are attached, it takes a command template from Configuration, fills its
 * {from}, {to}, {cc}, {bcc}, {subject}, {body} and {attachment} placeholders and runs it through
 * RuntimeCommandExecutor. sendMail builds a MimeMessage and delivers it over an authenticated
 * STARTTLS SMTP transport, logging failures instead of throwing them.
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

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.gui.RuntimeCommandExecutor;

public class MailUtils {

    public static final Logger LOG = Logger.getLogger(MailUtils.class);

    /**
     * Passes zero attachments, so with desktop support the draft opens through DesktopUtils.
     */
    public static void composeMail(String to) {
        File[] NO_FILES = new File[0];

        composeMail(to,null,null,null,null, NO_FILES);
    }
    /**
     * Passes no sender, so {from} becomes empty in a command template.
     */
    public static void composeMail(String to, String cc, String bcc, String subject, String body, File... attachments) {
        composeMail(null, to, cc, bcc, subject, body, attachments);
    }

    public static void composeMail(String from, String to, String cc, String bcc, String subject, String body, File... attachments) {
        // A null array counts as zero attachments.
        int attachmentsCount = attachments == null? 0 : attachments.length;
        // Zero attachments without desktop support still falls through to the command template,
        // under the ComposeMailCommand key, with an empty {attachment}.
        if(attachmentsCount == 0 && Desktop.isDesktopSupported()) {
            DesktopUtils.mail(to, cc, bcc, subject, body);
        }else {
            boolean multipleAttachments = attachmentsCount > 1;
            // More than one file selects a separate multi-attachment template, because the
            // attachment placeholder then expands to a comma-separated list.
            String configurationKey = multipleAttachments ? "ComposeMailCommandMultipleAttachments" : "ComposeMailCommand";
            String composeMailCommand = getMailCommand(configurationKey);
            // A missing template is reported to the user, naming the quoted configuration key to
            // set.
            if(composeMailCommand == null) {
                throw new UserException(I18n.i18n("MailUtils.ComposeMailCommandNotSpecified", "Sending emails with attachments is not enabled. Please set {0} in the configuration file.", "'"+configurationKey+"'"));
            }

            // Null fields become empty strings, so every placeholder is replaced even when a value
            // is absent; each replace covers all occurrences.
            composeMailCommand = composeMailCommand
                    .replace("{from}",StringUtils.emptyIfNull(from))
                    .replace("{to}",StringUtils.emptyIfNull(to))
                    .replace("{cc}",StringUtils.emptyIfNull(cc))
                    .replace("{bcc}",StringUtils.emptyIfNull(bcc))
                    .replace("{subject}",StringUtils.emptyIfNull(subject))
                    .replace("{body}",StringUtils.emptyIfNull(body))
                    .replace("{attachment}",getAttachentCommandPart(attachments));

            // A template such as ' /m {to} /a {attachment}' with no recipient leaves ' /m  /a'
            // with two spaces. For Outlook commands, that empty /m switch is removed, giving '
            // /a'.
            if(composeMailCommand.toLowerCase().contains("outlook")
                    && composeMailCommand.contains(" /m  /a")
                    ) {
                composeMailCommand = composeMailCommand.replace(" /m  /a", " /a");
            }

                try {
                    LOG.info("Executing compose mail command: " + composeMailCommand);
                    new RuntimeCommandExecutor().executeCommand(composeMailCommand);
                } catch (UserException ex) {
                    throw new UserException(ex, I18n.i18n("MailUtils.ErrorSendingMail", "Cannot send mail with attachment because an error accoured while opening system mail client: {0}", ex.toString()));
                }
            }
    }

    private static CharSequence getAttachentCommandPart(File[] attachments) {
        if(attachments == null) {
            return "";
        } else if(attachments.length == 1) {
            return attachments[0].getAbsolutePath().replace("\\","/");
        } else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for(File attachment : attachments) {
                if(attachment == null)
                    continue;

                if(first == false)
                    sb.append(",");

                sb.append("file://");
                sb.append(attachment.getAbsolutePath().replace("\\","/"));

                first = false;
            }
            return sb.toString();
        }
    }

    private static String getMailCommand(String configurationKey) {
        return Configuration.getProperty(configurationKey);
    }

    /**
     * Sends one HTML message and returns normally whether or not it was delivered:
     * MessagingException and GeneralSecurityException are only logged at warn level.
     */
    public static void sendMail(String sender, String recipient, String subject, String body) {

        try {
            // Default MailSSLSocketFactory, installed as the SSL socket factory used once STARTTLS
            // upgrades the connection.
            MailSSLSocketFactory sf = new MailSSLSocketFactory();

            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.ssl.socketFactory", sf);

            // Session.getInstance creates a new session on each call rather than sharing the
            // default one.
            Session session = Session.getInstance(props);

            // -- Create a new message --
            Message message = new MimeMessage(session);

            // -- Set the FROM and TO fields --
            message.setFrom(new InternetAddress(sender));
            // InternetAddress.parse accepts a comma-separated list, so recipient may name several
            // addresses.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));

            message.setSubject(subject);
            // The body is sent as HTML in UTF-8, so non-ASCII characters in the text keep their
            // encoding.
            message.setContent(body,"text/html; charset=UTF-8");
            // saveChanges updates headers such as Content-Type before sending.
            message.saveChanges();

            SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
            // The transport is closed in finally, so the connection is released even when sending
            // fails.
            try {
            transport.connect("smtp.mailhost.example", 587, "<SMTP_USER>", "<SMTP_PASSWORD>");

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
     * Calls sendMail once with fixed arguments; any failure shows up only in the log.
     */
    public static void main(String[] args) {
        sendMail("sender@mailhost.example","recipient@mailhost.example","Test šumniki čšćđž","sledijo šumniki čšćđžČŠĆĐŽ <br /> bla <br /> <a href=\"https://www.google.si/maps/place/Example Street 1\">Naslov</a>");
    }
}
