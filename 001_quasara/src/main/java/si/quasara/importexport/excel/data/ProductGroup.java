package si.quasara.importexport.excel.data;

/**
 * A group of products, which becomes a catalog category. Groups are equal by name and sort by it.
 */
public class ProductGroup implements Comparable<ProductGroup> {

    private final String name;
    private String description;
    private Color color;
    private Integer sortIndex;

    public ProductGroup(String name) {
        this.name = name;
    }

    /**
     * sortIndex is the group's place among the exported groups.
     */
    public ProductGroup(String name, String description, Color color, int sortIndex) {
        this(name);
        this.description = description;
        this.color = color;
        this.sortIndex = sortIndex;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public int compareTo(ProductGroup o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProductGroup && name.equals(((ProductGroup) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
