/*
 * Supplies the parameters for a printer test report loaded from a fixed .jasper resource. They are
 * the printer name and location given to the constructor and the current workstation's name. When
 * the default party is in Slovenia, a QR code image is added as well. The report gets no row data
 * from this class.
 */
package si.quasara.common.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;

import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.fiscalisation.slo.QrCode;

public class JasperTestPage extends AbstractReportData {

	private String printerName;
	private String printerLocation;
	
	public JasperTestPage(String printerName, String printerLocation) {
		super("/si/quasara/common/util/JasperTestPage.jasper");
		
		this.printerName = printerName;
		this.printerLocation = printerLocation;
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		
		parameters.put("printerName", printerName);
		parameters.put("printerLocation", printerLocation);
		parameters.put("workstationName", Workstation.currentWorkstation().getName());
		
		if (Party.isDefaultPartyInSlovenia()) {
			try {
				// The QR code is rendered to PNG bytes in memory and passed as a fresh InputStream
				// on every call; an IOException while writing becomes an unchecked
				// RuntimeException.
				BufferedImage qrCode = new QrCode("www.vendor.example").getImage(70);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageIO.write(qrCode, "png", os);
				InputStream is = new ByteArrayInputStream(os.toByteArray());
				
				parameters.put("taxReferenceQrCodeImage", is);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
			
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// No data source is provided; the report's content comes only from the parameters above.
		return null;
	}

}
