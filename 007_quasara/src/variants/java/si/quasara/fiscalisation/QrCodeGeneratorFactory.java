/*
 * Chooses a QR code generator from the enabled fiscalisation modules. Without the Croatian module,
 * it returns a new Austrian generator if that module is enabled, or else a new Slovenian one.
 * These are built on each call and not stored. With the Croatian module, it caches one generator
 * in instance.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.fiscalisation.aut.AutQrCodeGenerator;
import si.quasara.fiscalisation.slo.QrCode;
import si.quasara.fiscalisation.slo.SloQrCodeGenerator;

public class QrCodeGeneratorFactory {

    private static QrCodeGenerator instance;

    private QrCodeGeneratorFactory() {
    }

    public static QrCodeGenerator getInstance() {
        if(instance == null) {
            if(!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
                if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
                    return new AutQrCodeGenerator();
                }
                return new SloQrCodeGenerator();
            } else {
                instance = new DummyQrCodeGenerator();
                // The cached generator returns null for every invoice, so no QR code is produced
                // under the Croatian module.
                instance = new QrCodeGenerator() {
                    @Override
                    public QrCode generate(Invoice invoice) {
                        return null;
                    }
                };
            }
        }
        return instance;
    }
}
