/*
 * Loads the municipalities of Slovenia and Croatia from classpath properties files in a static
 * initializer and answers lookups by country, by country plus zip code, and by code. Each
 * municipality goes into a per-country MunicipalitySet, which holds a name-sorted list and a
 * zip-code index, and into one code map shared by all countries. A municipality's posts are
 * resolved by name from public static fields of PostSlovenia.
 */
package si.quasara.blagajna.party.data.common.address;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Represents a municipality = občina.
 */
public class Municipality implements Comparable<Municipality> {
    private String code;
    private String name;
    private Set<Post> posts = new HashSet<Post>();

    private static Map<Country, MunicipalitySet> municipalitiesByCountry = new HashMap<Country, MunicipalitySet>();
    /**
     * Shared across countries, so codes must be unique over all loaded files; a later duplicate
     * replaces the earlier entry.
     */
    private static Map<String,Municipality> codeToMunicipalityMap = new HashMap<String, Municipality>();

    //Only initialization////////////////////////////////////////////////////////////////////////////////////////
    static {
        // Runs on first use of the class; if either file fails to load, the RuntimeException from
        // fillMaps makes class initialization fail.
        fillMaps(Country.SLOVENIA, "/municipalities.slo.properties");
        fillMaps(Country.CROATIA, "/municipalities.cro.properties");
    }

    public Municipality(String code, String name, Post... posts) {
        this.code = code;
        this.name = name;
        this.posts.addAll(Arrays.asList(posts));
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Orders by name, then by code to separate equal names; fillMaps sorts each country's list
     * into this order.
     */
    public int compareTo(Municipality o) {
        int nameCompare = this.name.compareTo(o.name);
        if (nameCompare == 0) {
            return this.code.compareTo(o.code);
        }
        return nameCompare;
    }

    public Set<Post> getPosts() {
        return posts;
    }

    /**
     * Returns an empty list for a country with no loaded data, but null for a loaded country when
     * no municipality lists that zip code.
     */
    public static List<Municipality> getMunicipalities(Country country, String zipCode) {
        MunicipalitySet municipalitySet = municipalitiesByCountry.get(country);
        return municipalitySet == null ? Collections.<Municipality>emptyList() : municipalitySet.getMunicipalities(zipCode);

    }

    public static Collection<Municipality> getMunicipalities(Country country) {
        MunicipalitySet municipalitySet = municipalitiesByCountry.get(country);
        return municipalitySet == null ? Collections.<Municipality>emptyList() : municipalitySet.getMunicipalities();

    }

    public static void main(String[] args) {

    }

    private static void fillMaps(Country country, String propertiesResource) {
        MunicipalitySet municipalitySet = municipalitiesByCountry.get(country);
        if (municipalitySet == null) {
            municipalitySet = new MunicipalitySet();
            municipalitiesByCountry.put(country, municipalitySet);
        }
        try {
            Properties properties = new Properties();
            InputStream in = Municipality.class.getResourceAsStream(propertiesResource);
            try {
                properties.load(in);
            } finally {
                in.close();
            }

            // key = municipality code ('_' stands for ' '), value = "name;postField1,postField2,..."
            Enumeration<?> enumeration = properties.propertyNames();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                String value = properties.getProperty(key);
                // Keys hold '_' where the code has a space, because an unescaped space would end a
                // key in a properties file; key "X_1" gives code "X 1".
                String code = key.replace('_', ' ');

                String[] split = value.split(";");
                String name = split[0];
                String postsStr;
                // A value without ';' has no post part, so the municipality gets no posts and
                // appears in no zip index.
                if (split.length > 1) {
                    postsStr = split[1];
                } else {
                    postsStr = "";
                }
                Post[] posts = getPosts(postsStr);
                Municipality municipality = new Municipality(code, name, posts);
                municipalitySet.add(municipality);
                Municipality previousValue = Municipality.codeToMunicipalityMap.put(municipality.getCode(), municipality);
                assert previousValue == null: municipality.getCode();
            }
            // Properties enumerate keys in no set order, so the list is sorted once after all
            // adds; the zip index lists stay in load order.
            Collections.sort(municipalitySet.municipalities);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each comma-separated token, trimmed, names a public static Post field of PostSlovenia; " A,
     * B " reads fields A and B. An unknown name throws NoSuchFieldException, which fillMaps wraps,
     * and an empty string yields an empty array.
     */
    private static Post[] getPosts(String postsStr) throws NoSuchFieldException, IllegalAccessException {
        List<Post> posts = new ArrayList<Post>();
        for (StringTokenizer tokenizer = new StringTokenizer(postsStr, ","); tokenizer.hasMoreTokens();) {
            String postFieldName = tokenizer.nextToken().trim();
            Post post = (Post) PostSlovenia.class.getField(postFieldName).get(null);
            posts.add(post);
        }
        return posts.toArray(new Post[posts.size()]);
    }

    public static Municipality getByCode(String code) {
        return codeToMunicipalityMap.get(code);
    }


    //Nested////////////////////////////////////////////////////////////////////////////////////////////
    private static class MunicipalitySet {
        private List<Municipality> municipalities = new ArrayList<Municipality>();
        private Map<String, List<Municipality>> zipToMunicipalityMap = new HashMap<String, List<Municipality>>();

        public void add(Municipality municipality) {
            municipalities.add(municipality);
            addToZipMap(municipality);
        }

        public Collection<Municipality> getMunicipalities() {
            return municipalities;
        }

        public List<Municipality> getMunicipalities(String zipCode) {
            return zipToMunicipalityMap.get(zipCode);
        }

        /**
         * A municipality is indexed under the zip code of each of its posts, so one zip code can
         * map to several municipalities.
         */
        private void addToZipMap(Municipality municipality) {
            for (Post post : municipality.getPosts()) {
                String zipCode = post.getZipCode();
                List<Municipality> list = zipToMunicipalityMap.get(zipCode);
                if (list == null) {
                    list = new ArrayList<Municipality>();
                    zipToMunicipalityMap.put(zipCode, list);
                }
                list.add(municipality);
            }
        }

    }
}
