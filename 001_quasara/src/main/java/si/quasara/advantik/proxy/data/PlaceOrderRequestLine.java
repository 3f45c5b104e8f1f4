/*
 * One line of a PlaceOrderRequest: which shop Product, in what Quantity, and an optional free-text
 * comment.
 */
package si.quasara.advantik.proxy.data;

public class PlaceOrderRequestLine {

    private Product product;
    private Quantity quantity;
    private String comment;

    public PlaceOrderRequestLine() {
    }

    public PlaceOrderRequestLine(Product product, Quantity quantity, String comment) {
        this.product = product;
        this.quantity = quantity;
        this.comment = comment;
    }

    public Product getProduct() {
        return product;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getComment() {
        return comment;
    }
}
