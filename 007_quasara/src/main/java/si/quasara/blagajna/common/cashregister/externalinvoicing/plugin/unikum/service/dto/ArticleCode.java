/*
 * Article code wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class ArticleCode extends StringField {

    public ArticleCode() {

    }

    public ArticleCode(String data) {
        super(data);
    }
}
