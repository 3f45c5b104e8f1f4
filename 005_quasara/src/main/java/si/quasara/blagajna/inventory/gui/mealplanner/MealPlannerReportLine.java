/*
 * A copy of a meal plan line that also carries the date of its plan. It lets report lines from
 * several plans be sorted by date and then by product type name. The constructor copies the
 * description, product type, quantity and basic components.
 */
package si.quasara.blagajna.inventory.gui.mealplanner;

import java.text.Collator;
import java.util.Date;

import si.quasara.blagajna.inventory.data.MealPlanLine;
import si.quasara.common.util.StringUtils;

public class MealPlannerReportLine extends MealPlanLine implements Comparable<MealPlannerReportLine> {
    private Date date;

    public MealPlannerReportLine(MealPlanLine line, Date date) {
        super(line.getDescription(), line.getProductType(), line.getQuantity());
        setBasicComponents(line.getBasicComponents());
        this.date = date;
    }

    public Date getDate() {
        return date;
    }


    @Override
    public int compareTo(MealPlannerReportLine o) {
        // Primary strength in the default locale ignores case and accent differences, so names
        // that differ only in case compare equal.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        int dateComparer = 0;
        // If either date is null, the dates count as equal and the names decide; a null name
        // compares as an empty string.
        if (getDate() == null || o.getDate() == null) {
            dateComparer = 0;
        } else {
            dateComparer = getDate().compareTo(o.getDate());
        }
        if (dateComparer == 0) {
            return collator.compare(StringUtils.emptyIfNull(getProductType().getName()), StringUtils.emptyIfNull(o.getProductType().getName()));
        }
        return dateComparer;
    }
}
