/*
 * Shows the export dialog for one invoice and, when the form reports a chosen folder and options,
 * writes the e-invoice XML there (optionally signed), plus a PDF copy, an envelope and an archive
 * as selected. The source is either a regular Invoice or a Gastrodat snapshot, and the constructor
 * used decides the path, since isGastrodat only checks whether the snapshot field is set. Files
 * are produced in a fixed order, and write failures surface as UserException with a localized
 * message.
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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.common.util.export.zdavp2f.GastrodatInvoiceSnapshot;
import si.quasara.blagajna.eslog.gastrodat.GastrodatEslogInvoice;
import si.quasara.blagajna.eslog.gastrodat.GastrodatIclEnvelope;
import si.quasara.blagajna.eslog.icl.IclEnvelope;
import si.quasara.blagajna.eslog.signature.SigningHelper;
import si.quasara.blagajna.order.ReceiptMasterReportFactory;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.touchscreen.CertificateData;
import si.quasara.blagajna.order.invoice.ReceiptMasterReport;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.fiscalisation.cro.BadPasswordException;

public class EslogExporter {

	protected interface TypeChangedCallback {
		void performAfterTypeChanged();
	}

	protected interface ExportCallback {
		void export(File outputFolder, EslogExportOptions options);
	}

	private JComponent owner;
	/**
	 * Null when constructed from a Gastrodat snapshot, so only the non-Gastrodat path may use it.
	 */
	private Invoice invoice;
	private GastrodatInvoiceSnapshot gastrodatInvoice;
	/**
	 * Set by every constructor from whichever source was given; it supplies both the XML document
	 * and the base file name.
	 */
	protected AbstractEslogInvoice eslogInvoice;

	/**
	 * Bank account validation is on unless the three-argument constructor turns it off.
	 */
	public EslogExporter(JComponent owner, Invoice invoice) {
		this(owner, invoice, true);
	}

	public EslogExporter(JComponent owner, Invoice invoice, boolean shouldValidateBankAccount) {
		this.owner = owner;
		this.invoice = invoice;
		this.eslogInvoice = new EslogInvoice(invoice, shouldValidateBankAccount);
	}

	public EslogExporter(JComponent owner, GastrodatInvoiceSnapshot invoice) {
		this.owner = owner;
		this.gastrodatInvoice = invoice;
		this.eslogInvoice = new GastrodatEslogInvoice(invoice);
	}

	protected File createEslogFile(
			Document eSlogDocument,
			File outputFolder,
			EslogExportOptions options) throws TransformerException {
		File eslogFile = new File(outputFolder, getEslogFilename(options));
		XmlUtils.writeW3cDocument(eSlogDocument, eslogFile);
		return eslogFile;
	}

	public void export() {

		EslogExportForm form = new EslogExportForm(isGastrodat(),
				new ExportCallback() {

			@Override
			public void export(File outputFolder, EslogExportOptions options) {
				// A Gastrodat snapshot takes its due days from the dialog before anything is
				// built, while a regular invoice keeps its own due date.
				if (isGastrodat()) {
					gastrodatInvoice.setPaymentDueDays(options.getPaymentDueDays());
				}

				try {
					Set<File> files = new HashSet<File>();

					// Signing works on a deep copy, so the signature is added only to the clone,
					// not to the node getDocument returned.
					Document eSlogDocument = (Document) eslogInvoice.getDocument().cloneNode(true);
					if (options.isSign()) {
						signDocument(eSlogDocument, options.getCertificateData());
					}
					// The XML is written before the envelope is built, because both envelope
					// classes receive this file.
					File eslogFile = createEslogFile(eSlogDocument, outputFolder, options);
					files.add(eslogFile);

					// Stays null for Gastrodat, whose envelope takes no PDF.
					File pdfInvoice = null;
					if (!isGastrodat()) {
						pdfInvoice = createPdfInvoice(outputFolder);
						files.add(pdfInvoice);
					}

					if (options.isCreateIclEnvelope()) {
						Document iclEnvelopeDocument =
							(isGastrodat())
								? new GastrodatIclEnvelope(
								gastrodatInvoice, options, eslogFile)
										.getDocument()
								: new IclEnvelope(
										invoice, options, eslogFile, pdfInvoice)
										.getDocument();

						File iclEnvelopeFile = new File(outputFolder, getIcEnvelopeFilename(options));
						files.add(iclEnvelopeFile);
						XmlUtils.writeW3cDocument(iclEnvelopeDocument, iclEnvelopeFile);
					}

					if (options.isCreateArchive()) {
						// Archiving zips every written file into eracun.zip, zips that file again
						// into the base name plus .zip, then deletes eracun.zip.
						File innerArchive = new File(outputFolder, "eracun.zip");
						FileUtils.zip(files, innerArchive);
						FileUtils.zip(innerArchive, new File(outputFolder, eslogInvoice.getFilenameBase() + ".zip"));
						innerArchive.delete();
					}

				} catch (TransformerException e) {
					throw new UserException("Could not write e-invoice!", e,
							I18n.i18n("OrderPrintUtils.CanNotWriteEInvoice", "Could not write e-invoice!")
									+ "\n\n" + e.getMessage());
				} catch (IOException e) {
					throw new UserException("Could not write e-invoice!", e,
							I18n.i18n("OrderPrintUtils.CanZipFiles", "Could not zip files!")
									+ "\n\n" + e.getMessage());
				}
			}
		});

		// Created before the callbacks below so they can refer to it.
		final MgDialog dialog = new MgDialog(owner, "", form);

		form.setTypeChangedCallback(new TypeChangedCallback() {

			@Override
			public void performAfterTypeChanged() {
				// Lays the form out again and packs the dialog so it resizes when the form changes
				// type.
				form.validate();
				form.repaint();
				dialog.pack();
			}
		});

		form.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the Close command disposes the dialog; other actions are ignored here.
				if ("Close".equals(e.getActionCommand())) {
					dialog.dispose();
				}
			}
		});

		dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);

		dialog.setVisible(true);
	}

	/**
	 * With an archive, the names inside it are fixed; otherwise they follow the base name, e.g. a
	 * base of R1 gives R1.xml here and R1.env for the envelope.
	 */
	private String getEslogFilename(EslogExportOptions options) {
		if (options.isCreateArchive()) {
			return "eSlog.xml";
		} else {
			return eslogInvoice.getFilenameBase() + ".xml";
		}
	}

	private String getIcEnvelopeFilename(EslogExportOptions options) {
		if (options.isCreateArchive()) {
			return "ovojnica.xml";
		} else {
			return eslogInvoice.getFilenameBase() + ".env";
		}
	}

	/**
	 * Renders the receipt report with header, footer and logo shown, and exports it as the base
	 * name plus .pdf. It reads the regular invoice, so it runs only on the non-Gastrodat path.
	 */
	protected File createPdfInvoice(File outputFolder) {
		File pdfInvoice = new File(outputFolder, eslogInvoice.getFilenameBase() + ".pdf");
		ReceiptMasterReport receiptMasterReport = ReceiptMasterReportFactory.createReceiptMasterReport(
				owner, invoice, true, false);
		receiptMasterReport.setHeaderAndFooterVisible(true);
		receiptMasterReport.setLogoVisible(true);
		JasperUtils.exportToPdf(receiptMasterReport, pdfInvoice);
		return pdfInvoice;
	}

	private boolean isGastrodat() {
		return gastrodatInvoice != null;
	}

	/**
	 * Loads the certificate from its file and password and signs the document in place. Password,
	 * key, signature and file-read problems become UserException with a localized message; the
	 * other checked exceptions are wrapped in RuntimeException.
	 */
	private void signDocument(Document document, CertificateData certificateData) {
		try {
			SigningHelper signingHelper = new SigningHelper(certificateData.getCertFile(), certificateData.getPassword());
			signingHelper.signXmlDocument(document);
		} catch (BadPasswordException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.InvalidCertificatePassword", "Invalid certificate password."));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (MarshalException e) {
			throw new RuntimeException(e);
		} catch (XMLSignatureException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.InvalidKey", "Invalid certificate key.") + "\n" + e.getMessage());
		} catch (KeyException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.InvalidKey", "Invalid certificate key.") + "\n" + e.getMessage());
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.CanNotReadCertificateFile", "Can not read certificate file."));
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
