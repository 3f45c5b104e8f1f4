/*
 * Fetches a payment token's QR code text with a plain GET to the service that was chosen at
 * construction.
 */
package si.quasara.mbills.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads from the service the text that the QR code of a payment token carries.
 */
public class QrCodeService {
	private final String hostname;

	public QrCodeService(boolean production) {
		// The address is resolved once here, so later changes to the system properties do not
		// affect this instance.
		hostname = production ? HostnameProvider.getProduction() : HostnameProvider.getStaging();
	}

	public String getQrCodeText(int paymentTokenNumber) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(hostname + "/API/v1/qrcode/text/" + paymentTokenNumber).openConnection();
		try {
			// Any status other than 200 becomes an IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("QR code text for token " + paymentTokenNumber + " not available: HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// The whole body is buffered before it is decoded as UTF-8, so multi-byte
				// characters split across reads stay intact; trim removes surrounding whitespace
				// such as a trailing newline.
				return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
			} finally {
				in.close();
			}
		} finally {
			// disconnect runs even when reading fails.
			connection.disconnect();
		}
	}
}
