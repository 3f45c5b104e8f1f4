/*
 * Holds the criteria for a catalog product search: one search string per field, a match-at-start
 * flag, an optional category and a recursive flag. The list constructor turns a set of property
 * names into per-field values. An empty set puts the string in all four fields; otherwise only the
 * named fields receive it and the rest stay null. For example, {"name", "barcode"} with "abc"
 * fills name and barcode and leaves code and description null.
 */
package si.quasara.blagajna.product.gui;

import java.util.Set;

import si.quasara.blagajna.product.catalog.data.CatalogCategory;

public class CatalogProductSearchData {
    
    private String code;
    private String name;
    private String barcode;
    private String description;
    private boolean searchAtStart;
    private CatalogCategory catalogCategory;
    private boolean recursiveSearch;

    public CatalogProductSearchData() {
    }
    
    public CatalogProductSearchData(Set<String> searchProperties, String searchString, boolean searchAtStart) {
        // Delegates with no category and recursive search off.
        this(searchProperties, searchString, searchAtStart, null, false);
    }
    
    public CatalogProductSearchData(Set<String> searchProperties, String searchString, boolean searchAtStart, CatalogCategory catalogCategory, boolean recursiveSearch) {

        // searchProperties must not be null. Names other than the four recognised ones are
        // ignored, so {"foo"} leaves every field null.
        if (searchProperties.size() == 0) {
            code = searchString;
            name = searchString;
            barcode = searchString;
            description = searchString;
        } else {
            code = searchProperties.contains("code") ? searchString : null;
            name = searchProperties.contains("name") ? searchString : null;
            barcode = searchProperties.contains("barcode") ? searchString : null;
            description = searchProperties.contains("description") ? searchString : null;
        }
        this.searchAtStart = searchAtStart;
        this.catalogCategory = catalogCategory;
        this.recursiveSearch = recursiveSearch;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSearchAtStart() {
        return searchAtStart;
    }

    public void setSearchAtStart(boolean searchAtStart) {
        this.searchAtStart = searchAtStart;
    }

    public CatalogCategory getCatalogCategory() {
        return catalogCategory;
    }

    public void setCatalogCategory(CatalogCategory catalogCategory) {
        this.catalogCategory = catalogCategory;
    }

    public boolean isRecursiveSearch() {
        return recursiveSearch;
    }

    public void setRecursiveSearch(boolean recursiveSearch) {
        this.recursiveSearch = recursiveSearch;
    }

    /**
     * Always true and has no setter, so searches built from this object include deleted products.
     */
    public boolean isShowDeletedProducts() {
        return true;
    }
    
}
