package si.quasara.common.hibernate.util;

import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;

import si.quasara.common.util.StringList;
import si.quasara.common.util.StringUtils;

public class HqlUtils {

    /**
     * 6000 - 999 = 5001 ids per chunk by default.
     */
    public static final int DEFAULT_CHUNK_SIZE = 6000 - 999;

    public static String buildInClause(IdChunk idChunk) {
        return buildInClause(idChunk.ids);
    }

    public static String buildInClause(Collection<Long> ids) {
        // A null or empty list gives "(NULL)", so "IN (NULL)" stays valid and matches no row.
        return ids != null && !ids.isEmpty() ? "(" + StringUtils.build(ids, ",") + ")" : "(NULL)";
    }

    public static String createSearchStringCondition(String logicalOperator, String searchString, String... fields) {
        return createSearchStringCondition(logicalOperator, searchString, Arrays.asList(fields));
    }

    /**
     * Tokens are joined with AND and fields with OR, so each token must match at least one field.
     * Parameters are named searchToken0..n in token order, so setSearchStringQueryParameters must
     * get the same searchString.
     */
    public static String createSearchStringCondition(String logicalOperator, String searchString, Collection<String> fields) {

        List<String> searchTokens = parseSearchString(searchString);

        if (searchTokens.isEmpty()) {
            // No tokens gives an empty string, and the logicalOperator is dropped with it.
            return "";
        }

        StringList list = new StringList(" AND ");
        for (int i = 0; i < searchTokens.size(); i++) {

            StringList innerList = new StringList(" OR ");
            for (String field : fields) {

                if (field != null) {
                    innerList.add("lower(" + field + ") LIKE :searchToken" + i);
                }
            }

            list.add("(" + innerList.toString() + ")");
        }

        return logicalOperator + " (" + list.toString() + ")";
    }

    public static void setSearchStringQueryParameters(Query query, String searchString) {
        List<String> searchTokens = parseSearchString(searchString);
        int i = 0;
        for (String searchToken : searchTokens) {
            // Lowercased to match the lower(field) side of the condition.
            query.setString("searchToken" + i, searchToken.toLowerCase());
            i++;
        }
    }

    /**
     * A method to split a query string into tokens from which we can later use to identify search queries.
     * A token is a word or a phrase wrapped in non-embedded quotes, and any two tokens are delimited by
     * one or more spaces. If there is one or more spaces inside quotes they may not be considered as a
     * delimiter.
     * <p/>
     * Also a wildcard character % used to denote the beginning and/or the end of the token will be added to
     * sequences without any.
     *
     * @param searchString a string containing one or more query blocks
     * @return a list of tokens contained in the searchString
     */
    public static List<String> parseSearchString(String searchString) {

        List<String> tokens = new ArrayList<String>();

        if (searchString == null) {
            return tokens;
        }

        StringBuffer sbuf = new StringBuffer();

        boolean parsingPhrase = false;

        StringCharacterIterator iter = new StringCharacterIterator(searchString);
        for (char ch = iter.first(); ch != StringCharacterIterator.DONE; ch = iter.next()) {
            switch (ch) {
                case ' ':
                    // Inside quotes a space stays part of the phrase; outside it ends the token,
                    // and repeated spaces add no empty token.
                    if (parsingPhrase) {
                        sbuf.append(ch);
                    } else {
                        if (sbuf.length() > 0) {
                            tokens.add(decorateToken(sbuf.toString()));
                            sbuf.setLength(0);
                        }
                    }
                    break;
                case '"':
                    // Quote characters are never kept in a token; an unclosed quote makes the rest
                    // of the string one phrase. E.g. milk "red wine" gives %milk% and %red wine%.
                    parsingPhrase = !parsingPhrase;
                    break;
                default:
                    sbuf.append(ch);
            }
        }

        if (sbuf.length() > 0) {
            tokens.add(decorateToken(sbuf.toString()));
        }

        return tokens;
    }

    private static String decorateToken(String token) {
        // A token already holding % is kept as typed; e.g. ab becomes %ab%, while ab% stays ab%.
        return token.indexOf('%') == -1 ? "%" + token + "%" : token;
    }

    public static StringList createAllConditionHqlClause(StringList andConditionList, StringList conditionList) {
        StringList allConditions = new StringList(" AND");

        if (!andConditionList.isEmpty()) {
            allConditions.add(andConditionList.toString());
        }

        if (!conditionList.isEmpty()) {
            allConditions.add(conditionList.toString());
        }

        return allConditions;
    }

    public static Set<IdChunk> splitIntoChunks(Set<Long> ids) {
        return splitIntoChunks(ids, DEFAULT_CHUNK_SIZE);
    }

    public static Set<IdChunk> splitIntoChunks(Set<Long> ids, int chunkSize) {
        Set<IdChunk> set = new HashSet<IdChunk>();
        // Chunks are cut in the set's iteration order and returned in a HashSet, so no order is
        // kept; e.g. 12000 ids at 5001 give 5001, 5001 and 1998.
        List<Long> list = new ArrayList<Long>(ids);
        for (int i = 0; i < list.size(); i += chunkSize) {
            set.add(new IdChunk(new HashSet<Long>(list.subList(i, Math.min(list.size(), i + chunkSize)))));
        }
        return set;
    }

    public static class IdChunk {

        private Set<Long> ids;

        public IdChunk(Set<Long> ids) {
            this.ids = ids;
        }
    }
}
