package si.quasara.fiscalisation.cro;

import java.io.File;
import java.io.IOException;

/**
 * The fiscalisation certificate (PKCS#12) of the tax payer: signs the protected codes (SHA1withRSA)
 * and the requests sent to the fiscal service.
 */
public class SigningHelper extends si.quasara.blagajna.eslog.signature.SigningHelper {

	public SigningHelper(File cert, String password) throws IOException {
		super(cert, password);
	}
}
