/*
 * Chooses the QR code generator for each call: an Austrian one when global settings enable the
 * Austrian fiscalisation module, otherwise a Slovenian one, newly created each time.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.fiscalisation.aut.AutQrCodeGenerator;
import si.quasara.fiscalisation.slo.SloQrCodeGenerator;

public class QrCodeGeneratorFactory {

    private QrCodeGeneratorFactory() {

    }

    public static QrCodeGenerator getInstance() {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            return new AutQrCodeGenerator();
        }
        else {
            return new SloQrCodeGenerator();
        }
    }


}
