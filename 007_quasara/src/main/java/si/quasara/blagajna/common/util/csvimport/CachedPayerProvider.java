/*
 * Resolves payer parties by name within one Hibernate session. Parties are cached by trimmed,
 * lower-cased name, and a second map links each party code to its name key. Names not yet cached
 * are looked up with a case-insensitive query over non-deleted parties. When no party matches, a
 * new Organization with a customer role is saved. The default payer, if given, is put in both maps
 * at construction.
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
import si.quasara.common.hibernate.HibernateUtils;

class CachedPayerProvider {

    protected static final Logger LOG = Logger.getLogger(CachedPayerProvider.class);

    private Session session;
    private Map<String, Party> cache;
    /**
     * Maps a party code to the name key under which that party sits in cache. Both maps are filled
     * together by putInCache.
     */
    private Map<String, String> codeCache = new HashMap<>();
    
    public CachedPayerProvider(Session session, PartySummary defaultPayerPartySummary) {
        this.cache = new HashMap<String, Party>();
        this.session = session;

        if (defaultPayerPartySummary != null) {
            // The default payer is loaded through this provider's session before caching, so later
            // callers get an entity tied to the same session.
            putInCache(getCacheKey(defaultPayerPartySummary.getName()), HibernateUtils.loadInSession(session, defaultPayerPartySummary.getParty()));
        }
    }

    /**
     * For example, " ACME d.o.o. " and "acme d.o.o." give the same key, "acme d.o.o.".
     */
    private String getCacheKey(String payerName) {
        return  payerName.trim().toLowerCase();

    }

    public Party getPayer(String payerName) {
        return getPayer(payerName, true);
    }

    /**
     * With shouldAddMissing false, only the cache is consulted and an unknown name returns null.
     * With true, a miss triggers a query and possibly the creation of a new organization.
     */
    public Party getPayer(String payerName, boolean shouldAddMissing) {
        String cacheKey = getCacheKey(payerName);
        if (shouldAddMissing && !cache.containsKey(cacheKey)) {
            loadPayer(payerName);
        }  
        return cache.get(cacheKey);
    }
    
    /**
     * Returns the normalized cache key, not the stored name. For example, a party named "Acme" is
     * returned as "acme". Because the party is cached under that key, a following getPayer with
     * the returned value is a cache hit.
     */
    public String getPayerName(String payerCode) {
    	if(codeCache.containsKey(payerCode)) {
    		return codeCache.get(payerCode);
    	}
    	Party payer = PartyDAO.getInstance(session).findByCode(payerCode);
    	if(payer != null) {
    		String payerName = getCacheKey(payer.getName());
    		putInCache(payerName, payer);
    		return payerName;
    	}
    	return null;  // null - ni najdene stranke
    }
    
    private void putInCache(String cacheKey, Party payer) {
        cache.put(cacheKey, payer);
        codeCache.put(payer.getCode(), cacheKey);
    }

    private void loadPayer(String payerName) {
        Party payer = findOrCretePayer(payerName);
        putInCache(getCacheKey(payerName), payer);
    }

    private Party findOrCretePayer(String payerName) {
        List<Party> parties = searchParties(payerName);
        
        // More than one non-deleted party with the same normalized name aborts with a
        // BusinessException rather than picking one of them.
        if (parties.size() > 1) {
			throw new BusinessException(
            		I18n.i18n("CSVImport.PersonImport.MultipleCompaniesFound", 
					"Found multiple companies with name:\n{0}.\nThe data is importet only partial.\nGo to Partners and join both companies and run import once again.", payerName));
        } 
        if(parties.isEmpty()) {
            return createOrganization(payerName);
        }
        return parties.get(0);
    }

    private Organization createOrganization(String payerName) {
        Organization organization = new Organization("", payerName);
        organization.addRole(new PartyRole(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER), organization));
        organization.save(session);
        LOG.info("Dodan nov pla\u010dnik: " + organization.getName());
        return organization;
    }

    private List<Party> searchParties(String partyName) {
        // The query applies the same trim and lower-case normalization as getCacheKey, so database
        // matches line up with cache keys.
        Query query = session.createQuery("FROM Party p WHERE TRIM(LOWER(name)) = :name AND DELETED = false");
        query.setParameter("name", partyName.trim().toLowerCase());
        return (List<Party>) query.list();
    }
}
