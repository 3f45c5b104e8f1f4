/*
 * Enumerates the kinds of party selection a caller can ask for, from every party down to narrower
 * subsets.
 */
package si.quasara.blagajna.party;

public enum PartyFilter {
    ALL_PARTIES,
    PERSONS_ONLY,
    CUSTOMERS_ONLY,
    CUSTOMERS_ONLY_WITHOUT_CARD,
    SUPPLIERS_ONLY,
    ORGANIZATIONS_ONLY,
    ORGANIZATION_UNITS_ONLY,
    USERS_ONLY,
    DISPATCH_PARTIES_ONLY,
    CONSIGNEES_ONLY,
    CONSIGNERS_ONLY,
    REPRESENTATION_RECIPIENTS_ONLY
}
