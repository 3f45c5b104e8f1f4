/*
 * Represents an organization as a persisted Party row with discriminator value O. It adds a VAT
 * liability type and an optional branch, both stored by enum name. The constructors chain down to
 * the five-argument form, so a bare code and name give an empty description, liability NO and an
 * empty VAT number.
 */
package si.quasara.blagajna.party.data.organization;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.I18nName;

@Entity
@DiscriminatorValue("O")
public class Organization extends Party {

    /**
     * Defaults to NO, so an organization built by the no-argument constructor counts as not VAT
     * liable until this is set.
     */
    @Enumerated(EnumType.STRING)
    private VatLiableType vatLiableType = VatLiableType.NO;
    @Enumerated(EnumType.STRING)
    @I18nName("Branch")
    private Branch branch;

    public Organization() {
    }

    public Organization(String code, String name) {
        this(code, name, "");
    }

    public Organization(String code, String name, String description) {
        this(code, name, description, VatLiableType.NO, "");
    }

    public Organization(String code, String name, String description, VatLiableType vatLiableType, String vatNumber) {
        super(code, name, description);
        setVatLiableType(vatLiableType);
        setVatNumber(vatNumber);
    }

    @Override
    public VatLiableType getVatLiableType() {
        return vatLiableType;
    }

    @Override
    public boolean isVatLiable() {
        // Only YES counts as liable; NO, any other value and null all give false.
        return getVatLiableType() == VatLiableType.YES;
    }

    public void setVatLiableType(VatLiableType vatLiableType) {
        this.vatLiableType = vatLiableType;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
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
