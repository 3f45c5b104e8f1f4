/*
 * Builds a JFreeChart category dataset from a collection of beans, reading each item's number and
 * its x-axis key through reflective property paths. Every value goes into the single row keyed by
 * the category label, so the result holds one line series with one column per distinct domain
 * value.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

import si.quasara.common.util.ReflectionUtils;

public class ChartLineDatasetProvider {

    private String domainLabel; // x-axis label
    private String domainPropertyPath; // x-axis value property path

    private String categoryLabel; // category y-axis label
    private String categoryPropertyPath; // category property path

    public ChartLineDatasetProvider(final String categoryLabel, final String categoryPropertyPath, final String domainLabel, final String domainPropertyPath) {
        this.categoryLabel = categoryLabel;
        this.categoryPropertyPath = categoryPropertyPath;
        this.domainLabel = domainLabel;
        this.domainPropertyPath = domainPropertyPath;
    }

    /**
     * Each element adds one cell: the value at the category path is the number and the value at
     * the domain path is the column key. These must be a Number and a Comparable, or the casts
     * throw ClassCastException. A repeated domain key replaces the earlier value in
     * DefaultCategoryDataset instead of summing.
     */
    public CategoryDataset getCategoryDataset(final Collection collection) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (Object o : collection) {
            Number value = (Number) ReflectionUtils.getValueFromPropertyPath(getCategoryPropertyPath(), o);
            dataset.addValue(value, categoryLabel, (Comparable) ReflectionUtils.getValueFromPropertyPath(getDomainPropertyPath(), o));
        }
        return dataset;
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public String getDomainLabel() {
        return domainLabel;
    }

    public String getCategoryPropertyPath() {
        return categoryPropertyPath;
    }

    public String getDomainPropertyPath() {
        return domainPropertyPath;
    }
}
