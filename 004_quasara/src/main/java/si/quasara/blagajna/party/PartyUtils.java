/*
 * Walks the party relationship graph and reads party addresses. Sub-unit lookups follow SUB_UNIT
 * relationships, and optionally INTERNAL_SUB_UNIT ones, from a supplier party to its client
 * parties. They go depth-first with optional recursion or breadth-first, and report each found
 * party to a Visitor whose false return stops the whole walk. The set, count and layer-map helpers
 * are built on these walks. The foreign checks compare an address's country with the default
 * party's country.
 */
package si.quasara.blagajna.party;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Visitor;
import si.quasara.common.util.StringUtils;

public class PartyUtils {

    /**
     * Find sub-units of a party. Will return all direct sub-units of the
     * party and not include the party in the result.
     * @param party Party for which we search for a sub-unit
     * @return set of sub-units
     */
    public static Set<Party> findSubUnits(Party party) {

        return findSubUnits(party, false);
    }

    /**
     * @param party Party for which we search for a sub-unit
     * @param includeParty should party be included in the set of sub-parties
     * @return set of sub-units
     */
    public static Set<Party> findSubUnits(Party party, boolean includeParty) {

        return findSubUnits(party, includeParty, false);
    }

    /**
     * @param party Party for which we search for a sub-unit
     * @param includeParty should party be included in the set of sub-parties
     * @param deep should all sub-levels be traversed
     * @return set of sub-units
     */
    public static Set<Party> findSubUnits(Party party, boolean includeParty, boolean deep) {

        return findSubUnits(party, includeParty, deep, false);
    }

    /**
     * @param party Party for which we search for a sub-unit
     * @param includeParty should party be included in the set of sub-parties
     * @param deep should all sub-levels be traversed
     * @param includeInternalSubUnits should internal sub-units be included
     * @return set of sub-units
     */
    public static Set<Party> findSubUnits(Party party, boolean includeParty, boolean deep, boolean includeInternalSubUnits) {

        Set<Party> set = new HashSet<Party>();
        // The visitor never stops the walk; a party reached by two paths appears once because the
        // result is a set.
        traverseSubUnits(party, includeParty, deep, includeInternalSubUnits, new Visitor<Party>() {
            @Override
            public boolean visit(Party party) {
                set.add(party);
                return true;
            }
        });
        return set;
    }

    /**
     * Counts visits in an array cell the anonymous visitor can change, and stops the walk at the
     * second visit so at most two parties are examined. Example: includeParty true with one direct
     * sub-unit gives party count 1, then sub-unit count 2, the walk stops, and the result is true.
     * With includeParty false, sub-units at any depth count.
     */
    public static boolean hasMoreThanOneSubUnit(Party party, boolean includeParty, boolean includeInternalSubUnits) {

        final int[] count = new int[1];
        traverseSubUnitsBFS(party, includeParty, includeInternalSubUnits, new Visitor<Party>() {
            @Override
            public boolean visit(Party party) {
                count[0]++;
                return count[0] <= 1;
            }
        });
        return count[0] > 1;
    }

    /**
     * Returns false exactly when the visitor stopped the walk, so recursive calls pass that up at
     * once; a null party visits nothing and returns true. Each sub-unit is visited before its own
     * sub-units, and with deep false only direct sub-units are visited. Recursion passes
     * includeParty false because the child was already visited.
     */
    public static boolean traverseSubUnits(Party party, boolean includeParty, boolean deep, boolean includeInternalSubUnits, Visitor<Party> visitor) {

        if (party == null) return true;
        boolean shouldContinue;
        if (includeParty) {
            shouldContinue = visitor.visit(party);
            if (!shouldContinue) return false;
        }
        for (PartyRelationship relationship : party.getSupplierRelationships()) {
            PartyRelationshipTypeType type = relationship.getType().getType();
            boolean isCorrectType = type == PartyRelationshipTypeType.SUB_UNIT
                    || includeInternalSubUnits && type == PartyRelationshipTypeType.INTERNAL_SUB_UNIT;
            if (isCorrectType) {
                shouldContinue = visitor.visit(relationship.getClientParty());
                if (!shouldContinue) return false;
                if (deep) {
                    shouldContinue = traverseSubUnits(relationship.getClientParty(), false, true, includeInternalSubUnits, visitor);
                    if (!shouldContinue) return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps a FIFO queue of parties whose sub-units are still to be examined. Each sub-unit is
     * visited when it is found and then queued, so every party one level down is visited before
     * any party two levels down. There is no depth limit.
     */
    public static boolean traverseSubUnitsBFS(Party party, boolean includeParty, boolean includeInternalSubUnits, Visitor<Party> visitor) {

        if (party == null) return true;
        boolean shouldContinue;
        if (includeParty) {
            shouldContinue = visitor.visit(party);
            if (!shouldContinue) return false;
        }
        LinkedList<Party> bfsToDo = new LinkedList<Party>();
        bfsToDo.add(party);
        while (!bfsToDo.isEmpty()) {
            party = bfsToDo.removeFirst();
            for (PartyRelationship relationship : party.getSupplierRelationships()) {
                PartyRelationshipTypeType type = relationship.getType().getType();
                boolean isCorrectType = type == PartyRelationshipTypeType.SUB_UNIT
                        || includeInternalSubUnits && type == PartyRelationshipTypeType.INTERNAL_SUB_UNIT;
                if (isCorrectType) {
                    shouldContinue = visitor.visit(relationship.getClientParty());
                    if (!shouldContinue) return false;
                    bfsToDo.add(relationship.getClientParty());
                }
            }
        }
        return true;
    }

    /**
     * Only direct MEMBER relationships in which party is the supplier count; members of its
     * sub-units are not included.
     */
    public static Set<Party> findMembers(Party party) {

        Set<Party> set = new HashSet<Party>();
        for (PartyRelationship relationship : party.getSupplierRelationships()) {
            if (relationship.getType().getType() == PartyRelationshipTypeType.MEMBER) {
                set.add(relationship.getClientParty());
            }
        }
        return set;
    }

    public static Party findParentUnit(Party party) {

        return findParentUnit(party, false);
    }

    /**
     * Returns the supplier of the first SUB_UNIT relationship in which party is the client, in the
     * collection's iteration order; with activeOnly, inactive relationships are skipped. When none
     * matches, the party itself is returned rather than null.
     */
    public static Party findParentUnit(Party party, boolean activeOnly) {

        for (PartyRelationship relationship : party.getClientRelationships()) {
            if (!relationship.isActive() && activeOnly) {
                continue;
            }
            if (relationship.getType().getType() == PartyRelationshipTypeType.SUB_UNIT) {
                return relationship.getSupplierParty();
            }
        }
        return party;
    }

    public static boolean isForeign(PartySummary partySummary) {

        return isForeign(partySummary == null ? null : partySummary.getGeographicAddress());
    }

    public static boolean isForeign(Party party) {

        return isForeign(party == null ? null : getAddressFields(party));
    }

    /**
     * A missing address or country counts as domestic. Example: if the default party has no
     * country, the comparison is with Country.SLOVENIA, so an address in any other country is
     * foreign.
     */
    public static boolean isForeign(GeographicAddressFields address) {

        if (address == null || address.getCountry() == null) {
            return false;
        }
        Country defaultPartyCountry = getDefaultPartyCountry();
        return !defaultPartyCountry.equals(address.getCountry());
    }

    /**
     * Falls back to Country.SLOVENIA when the default party has no address or its address has no
     * country.
     */
    private static Country getDefaultPartyCountry() {

        GeographicAddressFields defaultPartyAddress = getAddressFields(Party.defaultParty());
        Country defaultPartyCountry = defaultPartyAddress == null ? null : defaultPartyAddress.getCountry();
        if (defaultPartyCountry == null) {
            defaultPartyCountry = Country.SLOVENIA;
        }
        return defaultPartyCountry;
    }

    /**
     * Prefers the MAIN address; otherwise takes the first element of the address collection in its
     * iteration order, or null if there are none.
     */
    private static GeographicAddress getAddress(Party party) {

        GeographicAddress partyAddress = party.getGeographicAddress(GeographicAddressType.MAIN);
        if (partyAddress == null && !party.getGeographicAddresses().isEmpty()) {
            partyAddress = party.getGeographicAddresses().iterator().next();
        }
        return partyAddress;
    }

    private static GeographicAddressFields getAddressFields(Party party) {

        GeographicAddress address = getAddress(party);
        return address == null ? null : address.getFields();
    }

    /**
     * Formats as the party name followed by the username in parentheses, e.g. party name Main with
     * username main1 gives "Main (main1)".
     */
    public static String getNameAndUsername(User user) {

        Party party = user.getParty();
        return party.getName() + " (" + user.getUsername() + ")";
    }

    public static Map<Party, Integer> getOrgUnitToSubLevelMap(Party topLevelParty) {

        return getOrgUnitToSubLevelMap(topLevelParty, false);
    }

    /**
     * The LinkedHashMap keeps insertion order, which follows a pre-order walk: the top party at
     * layer 0, then each direct sub-unit in name order, each followed at once by its own
     * sub-units. Example: top A with sub-units C and B, where B has sub-unit D, gives A=0, B=1,
     * D=2, C=1.
     */
    public static Map<Party, Integer> getOrgUnitToSubLevelMap(Party topLevelParty, boolean includeInternalSubUnits) {

        Map<Party, Integer> partyLayerMap = new LinkedHashMap<Party, Integer>();
        addSubUnits(partyLayerMap, topLevelParty, 0, includeInternalSubUnits);
        return partyLayerMap;
    }

    /**
     * A party already in the map is skipped, so a party reachable by two paths keeps the layer of
     * the first path taken, and a cycle ends instead of recursing forever.
     */
    private static void addSubUnits(Map<Party, Integer> partyLayerMap,
                                    Party party, int layer, boolean includeInternalSubUnits) {
        assert party != null : "party should not be null";

        if (partyLayerMap.keySet().contains(party)) {
            return;
        }

        partyLayerMap.put(party, layer);

        List<Party> organizationUnits = new ArrayList<Party>(findSubUnits(party, false, false, includeInternalSubUnits));
        // Sorting by name makes the order of siblings in the map independent of the hash order of
        // the set returned by findSubUnits.
        Collections.sort(organizationUnits, new Comparator<Party>() {
            @Override
            public int compare(Party party1, Party party2) {
                return StringUtils.compare(party1.getName(), party2.getName());
            }
        });
        for (Party orgUnit : organizationUnits) {

            addSubUnits(partyLayerMap, orgUnit, layer + 1, includeInternalSubUnits);
        }
    }
}
