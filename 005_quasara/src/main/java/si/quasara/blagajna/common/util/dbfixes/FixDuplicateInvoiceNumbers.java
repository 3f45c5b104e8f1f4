/*
 * Offers a duplicate-invoice renumbering fix whose run always throws a UserException.
 */
package si.quasara.blagajna.common.util.dbfixes;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.database.AbstractDbFix;

public class FixDuplicateInvoiceNumbers extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {
        // Running this fix changes no data and only shows the message.
        throw new UserException("Ta funkcija je začasno onemogočena!");
    }

    @Override
    public String getDescription() {
        return "Preštevilči račune, ki so podvojeni";
    }
}
