/*
 * Shows support cases pre-filtered to the current user's open cases and searches immediately on
 * construction.
 */
package si.quasara.blagajna.crm;

import si.quasara.common.i18n.I18n;

public class MyOpenCasesForm extends CasesForm {

    public MyOpenCasesForm() {
        super(I18n.i18n("MyOpenSupportCasesForm.Title", "My open support cases"));
        ((SupportCaseFilterForm) getFilter()).initForCurrentUserAndOnlyOpenCases();
        doSearch();
    }
}
