/*
 * Shows support cases pre-filtered to open cases only; the constructor runs no search itself.
 */
package si.quasara.blagajna.crm;

import si.quasara.common.i18n.I18n;

public class OpenCasesForm extends CasesForm {

    public OpenCasesForm() {
        super(I18n.i18n("OpenSupportCasesForm.Title", "Open support cases"));
        ((SupportCaseFilterForm) getFilter()).initForOnlyOpenCases();
    }
}
