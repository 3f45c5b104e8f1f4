package si.quasara.blagajna.order.nabis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import si.quasara.blagajna.order.AbstractImportDocument;

/**
 * A supplier's document as the Nabis service lists it, read from its JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NabisDocument extends AbstractImportDocument {
}
