/*
 * Article name wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class ArticleName extends StringField {

    public ArticleName() {

    }

    public ArticleName(String data) {
        super(data);
    }
}
