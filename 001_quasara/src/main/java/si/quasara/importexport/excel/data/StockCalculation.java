package si.quasara.importexport.excel.data;

import java.util.ArrayList;
import java.util.List;

/**
 * How the stock of a product is kept, with the components whose stock it uses.
 */
public class StockCalculation {

    private final StockCalculationMethod method;
    private final List<StockComponent> components = new ArrayList<>();

    public StockCalculation(StockCalculationMethod method) {
        this.method = method;
    }

    public StockCalculationMethod getMethod() {
        return method;
    }

    public List<StockComponent> getComponents() {
        return components;
    }

    public void addComponent(Product component, Quantity quantity) {
        components.add(new StockComponent(component, quantity));
    }

    /**
     * A component product and the quantity of it in one unit of the product.
     */
    public static class StockComponent {
        private final Product component;
        private final Quantity quantity;

        public StockComponent(Product component, Quantity quantity) {
            this.component = component;
            this.quantity = quantity;
        }

        public Product getComponent() {
            return component;
        }

        public Quantity getQuantity() {
            return quantity;
        }
    }
}
