/*
 * Document timestamp wrapper whose constructor passes a java.util.Date on to DateTimeField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import java.util.Date;

public class DocumentDateTime extends DateTimeField {

    public DocumentDateTime() {

    }

    public DocumentDateTime(Date data) {
        super(data);
    }
}
