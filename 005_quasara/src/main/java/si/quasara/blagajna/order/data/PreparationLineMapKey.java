/*
 * Map key that groups preparation lines by product id and comment. Two lines with the same product
 * and the same comment compare equal and share a hash, and so do two lines that both have no
 * comment.
 */
package si.quasara.blagajna.order.data;

public class PreparationLineMapKey {

    private long productId;
    private String comment;

    public PreparationLineMapKey(PreparationLine line) {
        productId = line.getProductId();
        comment = line.getComment();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PreparationLineMapKey that = (PreparationLineMapKey) o;

        if (productId != that.productId) {
            return false;
        }
        return comment != null ? comment.equals(that.comment) : that.comment == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps hashCode
        // consistent with equals.
        int result = (int) (productId ^ (productId >>> 32));
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }
}
