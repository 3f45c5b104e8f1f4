/*
 * Turns a collection of dated beans into a JFreeChart time-table dataset for one series with one
 * point per day, optionally as a running total. Each item's number comes from the minus provider
 * when one is set, otherwise from the category property path. Its date comes from the domain
 * property path.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Color;
import java.util.Collection;
import java.util.Date;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeTableXYDataset;

import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ReflectionUtils;

public class ChartTimeXYDatasetProvider extends ChartLineDatasetProvider {

    private PropertyPathMinusProvider minusProvider;
    private Color color;
    private boolean comulative;

    public ChartTimeXYDatasetProvider(final String categoryLabel, final String timeDomainLabel, final String timeDomainPropertyPath, final Color color, boolean comulative, PropertyPathMinusProvider minusProvider) {
        // The category path is null here, so values come only from minusProvider, which is
        // assigned right after the delegated constructor.
        this(categoryLabel, null, timeDomainLabel, timeDomainPropertyPath, color, comulative);
        this.minusProvider = minusProvider;
    }

    public ChartTimeXYDatasetProvider(final String categoryLabel, final String categoryPropertyPath, final String timeDomainLabel, final String timeDomainPropertyPath, final Color color, boolean comulative) {
        super(categoryLabel, categoryPropertyPath, timeDomainLabel, timeDomainPropertyPath);

        this.color = color;
        this.comulative = comulative;
    }

    public TimeTableXYDataset getXYDataset(final Collection collection) {
        TimeTableXYDataset dataset = new TimeTableXYDataset();

        // The total carries across iterations. In cumulative mode, values 5, null, 3 plot as 5, 5,
        // 8. Otherwise each value replaces the last, so a null item repeats the previous point.
        // Before the first non-null value, null is added.
        Double comulativeValue = null;
        for (Object o : collection) {
            Number value = minusProvider != null ? minusProvider.getResult(o) : (Number) ReflectionUtils.getValueFromPropertyPath(getCategoryPropertyPath(), o);
            if (value != null) {
                if (comulativeValue != null && comulative) {
                    comulativeValue += value.doubleValue();
                } else {
                    comulativeValue = value.doubleValue();
                }
            }
            // Dates before the one made by createDate(1900, 0, 1) are raised to it. Day drops the
            // time of day, so items on the same day share one x value, and a later add replaces
            // the earlier one for this series.
            dataset.add(new Day(DateUtils.max(DateUtils.createDate(1900, 0, 1), (Date) ReflectionUtils.getValueFromPropertyPath(getDomainPropertyPath(), o))), comulativeValue, getCategoryLabel(), true);
        }
        return dataset;
    }

    public Color getColor() {
        return color;
    }
}
