/*
 * Exports one invoice as an e-invoice by opening a settings dialog and, once the user confirms,
 * writing files into the chosen folder. The export callback builds the XML from the prepared
 * invoice, signs it when asked, writes it, always renders a PDF copy, and optionally writes an
 * envelope XML that refers to both files. When archiving is chosen, all produced files are zipped
 * into an inner archive, which is itself zipped under the invoice's base filename. Checked write
 * and zip failures are turned into UserException with a localized message.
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

	private JComponent owner;
	private Invoice invoice;
	/**
	 * Built in the constructor, so the invoice is already processed before the dialog opens; the
	 * export callback and the filename helpers all read its document and filename base.
	 */
	protected AbstractEslogInvoice eslogInvoice;
	
	public EslogExporter(JComponent owner, Invoice invoice) {
		this(owner, invoice, true);
	}
	
	public EslogExporter(JComponent owner, Invoice invoice, boolean shouldValidateBankAccount) {
		this.owner = owner;
		this.invoice = invoice;
		this.eslogInvoice = new EslogInvoice(invoice, shouldValidateBankAccount);
	}
	
	/**
	 * The file name depends on the archive option, so the same document gets a fixed name inside
	 * an archive and the invoice's base name otherwise.
	 */
	protected File createEslogFile(Document eSlogDocument, File outputFolder, EslogExportOptions options) throws TransformerException {
		File eslogFile = new File(outputFolder, getEslogFilename(options));
		XmlUtils.writeW3cDocument(eSlogDocument, eslogFile);
		return eslogFile;
	}

	/**
	 * Prikažemo formo, v kateri izberemo nastavitve za izvoz eRačuna.
	 * Ko uporabnik potrdi izvoz, se izvede {@link #export} metoda.
	 */
	public void export() {

		// All export work runs here; the form only receives this callback and the folder and
		// options it passes in.
		final ExportCallback exportCallback = new ExportCallback() {
			@Override public void export(File outputFolder, EslogExportOptions options) {
				try {
					Set<File> files = new HashSet<File>();					
					Document eSlogDocument = eslogInvoice.getDocument();
					
					// Signing has to happen before the file is written, because the file is
					// written from this same Document; any change the signing makes to it ends up
					// in the output.
					if (options.isSign()) {
						signDocument(eSlogDocument, options.getCertificateData());
					}
					
					File eslogFile = createEslogFile(eSlogDocument, outputFolder, options);
					files.add(eslogFile);
					File pdfInvoice = null;
					// The PDF is produced on every export, whatever options were chosen.
					pdfInvoice = createPdfInvoice(outputFolder);
					files.add(pdfInvoice);

					if (options.isCreateIclEnvelope()) {
						
						// The envelope is built only after the XML and PDF files exist, because it
						// takes those files as input.
						Document iclEnvelopeDocument = new IclEnvelope(invoice, options, eslogFile, pdfInvoice).getDocument();
						File iclEnvelopeFile = new File(outputFolder, getIcEnvelopeFilename(options));
						files.add(iclEnvelopeFile);
						XmlUtils.writeW3cDocument(iclEnvelopeDocument, iclEnvelopeFile);
					}

					// With base name X, the set holding eSlog.xml, X.pdf and possibly ovojnica.xml
					// is zipped into eracun.zip, that archive is zipped into X.zip, and eracun.zip
					// is deleted; the loose files stay in the folder.
					if (options.isCreateArchive()) {
						File innerArchive = new File(outputFolder, "eracun.zip");
						FileUtils.zip(files, innerArchive);

						FileUtils.zip(innerArchive, new File(outputFolder, eslogInvoice.getFilenameBase() + ".zip"));
						innerArchive.delete();

					}
				}
				catch(TransformerException e) {
					throw new UserException("Could not write e-invoice!",
							e,
							I18n.i18n("OrderPrintUtils.CanNotWriteEInvoice", "Could not write e-invoice!")+"\n\n"+e.getMessage());
				}
				catch(IOException e) {
					throw new UserException("Could not write e-invoice!",
							e,
							I18n.i18n("OrderPrintUtils.CanZipFiles", "Could not zip files!")+"\n\n"+e.getMessage());
				}
			}
		};
		
		final EslogExportForm form = new EslogExportForm(exportCallback);
		
		final MgDialog dialog = new MgDialog(owner, "", form);
		
		// When the form switches export type, its layout is rebuilt and the dialog is packed again
		// so it fits the new content.
		form.setTypeChangedCallback(new TypeChangedCallback() {
			@Override
			public void performAfterTypeChanged() {
				form.validate();
				form.repaint();
				
				dialog.pack();
			}
		});
		form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the "Close" command closes the dialog; other form actions leave it open.
				if("Close".equals(e.getActionCommand())) {
					dialog.dispose();					
				}
			}
		});
		
		dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
	
	/**
	 * In an archive the outer zip already carries the invoice's base name, so the inner entry gets
	 * a fixed name; otherwise the base name makes the loose file unique.
	 */
	private String getEslogFilename(EslogExportOptions options) {

		if(options.isCreateArchive()) {
			return "eSlog.xml";
		}
		
		return eslogInvoice.getFilenameBase() +".xml";
	}
	
	/**
	 * Outside an archive the envelope uses the ".env" extension instead of ".xml".
	 */
	private String getIcEnvelopeFilename(EslogExportOptions options) {

		if(options.isCreateArchive()) {
			return "ovojnica.xml";
		}
		
		return eslogInvoice.getFilenameBase() +".env";
	}

	
	protected File createPdfInvoice(File outputFolder) {

		File pdfInvoice = new File(outputFolder, eslogInvoice.getFilenameBase() +".pdf");

		ReceiptMasterReport receiptMasterReport = ReceiptMasterReportFactory.createReceiptMasterReport(owner, invoice, true, false);
		receiptMasterReport.setHeaderAndFooterVisible(true);
		receiptMasterReport.setLogoVisible(true);
		// The signature is shown only when the "signaturePath" property is set to a non-empty
		// value.
		receiptMasterReport.setSignatureVisible(! Configuration.getProperty("signaturePath", "").isEmpty());

		JasperUtils.exportToPdf(receiptMasterReport, pdfInvoice);
		
		return pdfInvoice;
	}
	
	/**
	 * A wrong password, an invalid key or signature, and an unreadable certificate file become
	 * UserException with text the user can act on; the remaining checked exceptions are wrapped in
	 * RuntimeException.
	 */
	private void signDocument(Document document, CertificateData certificateData) {
		
		try {
			
			SigningHelper signingHelper = new SigningHelper(certificateData.getCertFile(), certificateData.getPassword());
			signingHelper.signXmlDocument(document);
		}
		catch (BadPasswordException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.InvalidCertificatePassword", "Invalid certificate password."));
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		}
		catch (MarshalException e) {
			throw new RuntimeException(e);
		}
		catch (XMLSignatureException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.InvalidKey", "Invalid certificate key.")+"\n"+e.getMessage());
		}
		catch (KeyException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.InvalidKey", "Invalid certificate key.")+"\n"+e.getMessage());
		}
		catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			throw new UserException(I18n.i18n("OrderPrintUtils.CanNotReadCertificateFile", "Can not read certificate file."));
		}
		catch (SAXException e) {
			throw new RuntimeException(e);
		}
		catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Lets the form tell the exporter that its export type changed, so the dialog can be resized.
	 */
	protected static interface TypeChangedCallback {
		void performAfterTypeChanged();
	}
	
	/**
	 * Carries the folder and options the user confirmed in the form into the export code.
	 */
	protected static interface ExportCallback {
		void export(File outputFolder, EslogExportOptions options);
	}

}
