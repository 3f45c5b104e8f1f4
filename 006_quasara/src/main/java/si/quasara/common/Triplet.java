/*
 * Extends Pair with a third value, so equality, hashing and printing all cover three values.
 */
package si.quasara.common;

/**
 * A pair with a third value. Equal when all three values are equal.
 */
public class Triplet<FIRST, SECOND, THIRD> extends Pair<FIRST, SECOND> {

    private THIRD third;

    public Triplet(FIRST first, SECOND second, THIRD third) {
        super(first, second);
        this.third = third;
    }

    public THIRD getThird() {
        return third;
    }

    public void setThird(THIRD third) {
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals has already rejected null and other classes, so the cast only runs on an
        // object of this same class.
        return super.equals(o) && equal(third, ((Triplet<?, ?, ?>) o).third);
    }

    @Override
    public int hashCode() {
        // For example, a pair hash of 10 and a third hash of 2 give 31*10+2 = 312.
        return 31 * super.hashCode() + (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "(" + getFirst() + ", " + getSecond() + ", " + third + ")";
    }
}
