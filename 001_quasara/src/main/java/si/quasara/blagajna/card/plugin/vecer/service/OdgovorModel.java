/*
 * The answer each loyalty SOAP operation returns, bound by JAXB from its Sifra and Opis elements
 * in that order; it has getters only.
 */
package si.quasara.blagajna.card.plugin.vecer.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The loyalty service's answer: a code (sifra) and its description (opis).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OdgovorModel", propOrder = {"sifra", "opis"})
public class OdgovorModel {
    // An int, so an answer without Sifra reads as 0.
    @XmlElement(name = "Sifra")
    private int sifra;
    @XmlElement(name = "Opis")
    private String opis;

    public int getSifra() {
        return sifra;
    }

    public String getOpis() {
        return opis;
    }
}
