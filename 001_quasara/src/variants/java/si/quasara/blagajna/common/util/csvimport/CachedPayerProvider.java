/*
 * Resolves payer parties by name for a CSV import and keeps them in two in-memory maps tied to one
 * Hibernate session. One map goes from a normalized name key (trimmed and lower-cased) to the
 * party, the other from party code to that key. A name not yet cached is looked up with an HQL
 * query over non-deleted parties. If nothing matches, a new customer organization is saved; if
 * several match, a BusinessException is thrown. Code lookups go through PartyDAO and fill the same
 * maps, so the key returned by getPayerName can be passed straight to getPayer.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.BusinessException;

class CachedPayerProvider {

    protected static final Logger LOG = Logger.getLogger(CachedPayerProvider.class);

    private Session session;
    /**
     * Keyed by getCacheKey(name), so names differing only in case or surrounding spaces share one
     * entry.
     */
    private Map<String, Party> cache = new HashMap<>();
    /**
     * Maps payer code to the name key in cache; getPayerName answers from here without touching
     * the database.
     */
    private Map<String, String> codeCache = new HashMap<>();

    public CachedPayerProvider(Session session, PartySummary defaultPayerPartySummary) {
        this.session = session;
        if(defaultPayerPartySummary != null) {
            // Seeds the default payer so rows without their own payer resolve to it without a
            // query.
            putInCache(getCacheKey(defaultPayerPartySummary.getName()), defaultPayerPartySummary.getParty());
        }
    }

    /**
     * Example: " Acme Ltd " becomes "acme ltd"; a null name throws NullPointerException.
     */
    private String getCacheKey(String payerName) {
        return payerName.trim().toLowerCase();
    }

    public Party getPayer(String payerName) {
        return getPayer(payerName, true);
    }

    public Party getPayer(String payerName, boolean shouldAddMissing) {
        String cacheKey = getCacheKey(payerName);
        // With shouldAddMissing false, a miss returns null without querying or creating anything.
        if(shouldAddMissing && !cache.containsKey(cacheKey)) {
            loadPayer(payerName);
        }
        return cache.get(cacheKey);
    }

    public String getPayerName(String payerCode) {
        if(codeCache.containsKey(payerCode)) {
            return codeCache.get(payerCode);
        }
        Party payer = PartyDAO.getInstance(session).findByCode(payerCode);
        if(payer != null) {
            // The normalized key is returned rather than the stored name, so callers receive a
            // lower-cased string.
            String payerName = getCacheKey(payer.getName());
            putInCache(payerName, payer);
            return payerName;
        }
        return null;
    }

    private void putInCache(String cacheKey, Party payer) {
        cache.put(cacheKey, payer);
        // If two cached names carry the same code, the later put wins in codeCache.
        codeCache.put(payer.getCode(), cacheKey);
    }

    private void loadPayer(String payerName) {
        Party payer = findOrCretePayer(payerName);
        putInCache(getCacheKey(payerName), payer);
    }

    private Party findOrCretePayer(String payerName) {
        List<Party> parties = searchParties(payerName);
        if(parties.size() > 1) {
            throw new BusinessException(I18n.i18n("CSVImport.PersonImport.MultipleCompaniesFound",
                    "Found multiple companies with name:\n{0}.\n" + "The data is importet only partial.\n" + "Go to Partners and join both companies and run import once again.",
                    new Object[] { payerName }));
        } else if(parties.isEmpty()) {
            // A new organization is created only when no non-deleted party has this name.
            return createOrganization(payerName);
        } else {
            return parties.get(0);
        }
    }

    private Organization createOrganization(String payerName) {
        Organization organization = new Organization("", payerName);
        organization.addRole(new PartyRole(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER), organization));
        organization.save(session);
        LOG.info("Dodan nov plačnik: " + organization.getName());
        return organization;
    }

    @SuppressWarnings("unchecked")
    private List<Party> searchParties(String partyName) {
        // The trim and lower-case here match getCacheKey, so a database hit agrees with its cache
        // key.
        Query query = session.createQuery("FROM Party p WHERE TRIM(LOWER(name)) = :name AND DELETED = false");
        query.setParameter("name", partyName.trim().toLowerCase());
        return query.list();
    }



}
