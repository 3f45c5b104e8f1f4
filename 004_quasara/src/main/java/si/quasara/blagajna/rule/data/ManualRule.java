/*
 * The rule is switched on and off by hand. Its active flag is read from and written to
 * InternalWorkstationProperties under a key built from the rule's guid, while the persisted column
 * is left untouched. Evaluation simply returns that flag.
 */
package si.quasara.blagajna.rule.data;

import javax.persistence.Basic;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.InternalWorkstationProperties;

@Entity
@DiscriminatorValue("Manual")
public class ManualRule extends Rule {

    /**
     * @deprecated Use {@link si.quasara.blagajna.common.workstation.InternalWorkstationProperties} instead
     */
    @Basic
    @Deprecated
    private boolean active;

    @Override
    public boolean evaluate(final RuleContext context) {
        return isActive();
    }

    public boolean isActive() {
        String value = InternalWorkstationProperties.getInstance().getProperty(propertyName());
        // Boolean.valueOf returns false for a null or any value other than "true" (case ignored),
        // so a rule never set is inactive.
        return Boolean.valueOf(value);
    }

    public void setActive(final boolean active) {
        InternalWorkstationProperties.getInstance().setProperty(propertyName(), active);
    }

    private String propertyName() {
        // The key has the form "ManualRule.<guid>.active", so each guid has its own setting.
        return "ManualRule." + getGuid() + ".active";
    }

    @Override
    public String getHumanReadableActivityDescription() {
        return I18n.i18n("ManualRule.Description", "Enabled when manually activated");
    }

    @Override
    public Rule createCopy() {
        ManualRule rule = new ManualRule();
        // The flag is written under the key derived from the new rule's guid.
        rule.setActive(isActive());
        return rule;
    }

}
