/*
 * Report sections; every entry must carry one, and the entry constructor rejects null.
 */
package si.quasara.blagajna.accounting.AJPES;

public enum AJPESBalanceSection {
    BS,
    IPIZ,
    IBD_BI,
    DOD_BS,
    DOD_IPIZ
}
