/*
 * Persistent organization kind of party, stored with discriminator "O", that records whether it is
 * VAT liable. Each constructor with arguments chains to the five-argument one, with
 * VatLiableType.NO and an empty VAT number as defaults. isVatLiable is true only for YES.
 */
package si.quasara.blagajna.party.data.organization;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import si.quasara.blagajna.party.data.common.Party;

@Entity
@DiscriminatorValue("O")
public class Organization extends Party {


	/**
	 * Required by JPA; leaves vatLiableType at its NO default.
	 */
	public Organization(){}

    public Organization(String code, String name) {
        this(code, name, "");
    }

    public Organization(String code, String name, String description) {
        this(code, name, description, VatLiableType.NO, "");
    }

	/**
	 * The vatLiableType field initializer runs right after super returns and before this body, so
	 * the NO default cannot undo the setter call here.
	 */
	public Organization(String code, String name, String description, VatLiableType vatLiableType, String vatNumber) {
        super(code, name, description);
		setVatLiableType(vatLiableType);
        setVatNumber(vatNumber);
	}

	@Enumerated(EnumType.STRING)
	private VatLiableType vatLiableType = VatLiableType.NO;
	
	public VatLiableType getVatLiableType() {
		return vatLiableType;
	}
	
	@Override
	public boolean isVatLiable() {
		// A null type also counts as not liable, because only YES returns true.
		return getVatLiableType() == VatLiableType.YES;
	}

	public void setVatLiableType(VatLiableType vatLiableType) {
		this.vatLiableType = vatLiableType;
	}

    @Override
    public boolean isPerson() {
        return false;
    }

    @Override
    public boolean isOrganization() {
        return true;
    }

}
