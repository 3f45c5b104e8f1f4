/*
 * Drives the e-invoice export dialog: the constructor builds the EslogInvoice model once, and
 * export() opens a form whose callback writes files to the chosen folder. Two further callbacks
 * resize and close the dialog. On export the XML is deep-copied, optionally signed with the chosen
 * certificate, and written. A PDF of the invoice is always produced next to it. An envelope
 * referring to both can follow, and all files can be packed into a nested zip. Failures reach the
 * user as UserException with localized text.
 */
package si.quasara.blagajna.eslog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.eslog.icl.IclEnvelope;
import si.quasara.blagajna.eslog.signature.BadPasswordException;
import si.quasara.blagajna.eslog.signature.SigningHelper;
import si.quasara.blagajna.order.ReceiptMasterReportFactory;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.touchscreen.CertificateData;
import si.quasara.blagajna.order.invoice.ReceiptMasterReport;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.JasperUtils;

public class EslogExporter {
    private JComponent owner;
    private final Invoice invoice;
    /**
     * Built in the constructor, so the model's process() runs before any dialog is shown and its
     * exceptions reach whoever constructs the exporter.
     */
    protected final EslogInvoice eslogInvoice;

    public EslogExporter(JComponent owner, Invoice invoice) {
        this(owner, invoice, true);
    }

    public EslogExporter(JComponent owner, Invoice invoice, boolean shouldValidateBankAccount) {
        this.owner = owner;
        this.invoice = invoice;
        this.eslogInvoice = new EslogInvoice(invoice, shouldValidateBankAccount);
    }

    /**
     * The file name depends on the archive option; see getEslogFilename.
     */
    protected File createEslogFile(Document eSlogDocument, File outputFolder, EslogExportOptions options) throws TransformerException {
        File eslogFile = new File(outputFolder, getEslogFilename(options));
        XmlUtils.writeW3cDocument(eSlogDocument, eslogFile);

        return eslogFile;
    }

    public void export() {
        final EslogExportForm form = new EslogExportForm(new ExportCallback() {
            @Override
            public void export(File outputFolder, EslogExportOptions options) {
                try {
                    // Collects every file written in this run so the archive step can pack them
                    // together.
                    Set<File> files = new HashSet<File>();

                    // Signing works on a deep copy, so the signature goes into the copy and not
                    // into the node tree returned by getDocument.
                    Document eSlogDocument = (Document) eslogInvoice.getDocument().cloneNode(true);
                    if (options.isSign()) {
                        signDocument(eSlogDocument, options.getCertificateData());
                    }

                    File eslogFile = createEslogFile(eSlogDocument, outputFolder, options);
                    files.add(eslogFile);

                    File pdfInvoice = null;

                    // The PDF is created whether or not an envelope or archive is requested.
                    pdfInvoice = createPdfInvoice(outputFolder);
                    files.add(pdfInvoice);

                    if (options.isCreateIclEnvelope()) {
                        // The envelope is built from the XML and PDF files already written, so it
                        // has to come after both.
                        Document iclEnvelopeDocument = new IclEnvelope(invoice, options, eslogFile, pdfInvoice).getDocument();
                        File iclEnvelopeFile = new File(outputFolder, getIcEnvelopeFilename(options));
                        files.add(iclEnvelopeFile);
                        XmlUtils.writeW3cDocument(iclEnvelopeDocument, iclEnvelopeFile);
                    }

                    if (options.isCreateArchive()) {
                        // The files are zipped into a fixed-name inner archive, which is then
                        // zipped again under the invoice's base name and deleted; the loose XML,
                        // PDF and envelope files stay in the folder.
                        File innerArchive = new File(outputFolder,"eracun.zip");
                        FileUtils.zip(files, innerArchive);

                        FileUtils.zip(innerArchive, new File(outputFolder,eslogInvoice.getFilenameBase() + ".zip"));
                        innerArchive.delete();
                    }
                } catch (TransformerException e) {
                    throw new UserException("Could not write e-invoice!", e,
                            I18n.i18n("OrderPrintUtils.CanNotWriteEInvoice", "Could not write e-invoice!")
                                    + "\n\n"
                                    + e.getMessage());
                } catch (IOException e) {
                    throw new UserException("Could not write e-invoice!", e,
                            I18n.i18n("OrderPrintUtils.CanZipFiles", "Could not zip files!")
                                    + "\n\n"
                                    + e.getMessage());
                }
            }
        });

        final MgDialog dialog = new MgDialog(owner, "", form);

        form.setTypeChangedCallback(new TypeChangedCallback() {
            @Override
            public void performAfterTypeChanged() {
                // Lays out and repaints the form again, then packs the dialog to its new preferred
                // size.
                form.validate();
                form.repaint();
                dialog.pack();
            }
        });

        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the "Close" command closes the dialog; the form's other commands are
                // ignored here.
                if ("Close".equals(e.getActionCommand())) {
                    dialog.dispose();
                }
            }
        });

        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    /**
     * Inside an archive the XML has a fixed name; otherwise it takes the base name, e.g. base X
     * gives X.xml.
     */
    private String getEslogFilename(EslogExportOptions options) {
        if (options.isCreateArchive()) {
            return "eSlog.xml";
        }

        return eslogInvoice.getFilenameBase() + ".xml";
    }

    /**
     * Uses the same scheme as getEslogFilename, but the loose envelope file gets the .env
     * extension rather than .xml.
     */
    private String getIcEnvelopeFilename(EslogExportOptions options) {
        if (options.isCreateArchive()) {
            return "ovojnica.xml";
        }

        return eslogInvoice.getFilenameBase() + ".env";
    }

    protected File createPdfInvoice(File outputFolder) {
        File pdfInvoice = new File(outputFolder,eslogInvoice.getFilenameBase() + ".pdf");
        ReceiptMasterReport receiptMasterReport = ReceiptMasterReportFactory.createReceiptMasterReport(owner, invoice, true, false);
        receiptMasterReport.setHeaderAndFooterVisible(true);
        receiptMasterReport.setLogoVisible(true);
        // The signature image is shown only when the signaturePath setting is non-empty.
        receiptMasterReport.setSignatureVisible(!Configuration.getProperty("signaturePath", "").isEmpty());

        JasperUtils.exportToPdf(receiptMasterReport, pdfInvoice);

        return pdfInvoice;
    }

    /**
     * Password, key and certificate-file errors become UserException with localized messages; the
     * remaining checked exceptions are wrapped in RuntimeException.
     */
    private void signDocument(Document document, CertificateData certificateData) {
        try {
            new SigningHelper(certificateData.getCertFile(), certificateData.getPassword()).signXmlDocument(document);
        } catch (BadPasswordException e) {
            throw new UserException(
                    I18n.i18n("OrderPrintUtils.InvalidCertificatePassword", "Invalid certificate password."));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (MarshalException e) {
            throw new RuntimeException(e);
        } catch (XMLSignatureException e) {
            throw new UserException(
                    I18n.i18n("OrderPrintUtils.InvalidKey", "Invalid certificate key.")
                            + "\n"
                            + e.getMessage());
        } catch (KeyException e) {
            throw new UserException
                    (I18n.i18n("OrderPrintUtils.InvalidKey", "Invalid certificate key.")
                            + "\n"
                            + e.getMessage());
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            // Any IOException raised while signing is reported as an unreadable certificate file.
            throw new UserException(
                    I18n.i18n("OrderPrintUtils.CanNotReadCertificateFile", "Can not read certificate file."));
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the form tell the exporter that the export type changed, so the dialog can be resized.
     */
    protected static interface TypeChangedCallback {
        void performAfterTypeChanged();
    }

    /**
     * Receives the output folder and options; export() supplies the implementation that writes all
     * the files.
     */
    protected static interface ExportCallback {
        void export(File outputFolder, EslogExportOptions options);
    }
}
