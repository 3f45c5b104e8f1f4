package si.quasara.importexport.excel.data;

/**
 * A group of products, which becomes a catalog category. Groups are equal by name and sort by it.
 */
public class ProductGroup implements Comparable<ProductGroup> {

    private final String name;
    private String description;
    private Color color;

    public ProductGroup(String name) {
        this.name = name;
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
