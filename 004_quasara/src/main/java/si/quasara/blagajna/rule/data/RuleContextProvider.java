/*
 * Supplies the RuleContext that rules are evaluated against.
 */
package si.quasara.blagajna.rule.data;

public interface RuleContextProvider {

    RuleContext getRuleContext();

}
