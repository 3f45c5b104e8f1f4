/*
 * One report line that Jackson serializes from its fields only, because the annotation turns off
 * getter and setter detection. The class has no accessors, so the four final fields, set once in
 * the constructor, are its whole JSON content under their own names.
 */
package si.quasara.managerreport.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A line of an open table: product, comment, quantity and gross total.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Line {

    private final String productName;
    private final String comment;
    private final Quantity quantity;
    private final Money grossTotal;

    public Line(String productName, String comment, Quantity quantity, Money grossTotal) {
        this.productName = productName;
        this.comment = comment;
        this.quantity = quantity;
        this.grossTotal = grossTotal;
    }
}
