package si.quasara.blagajna.common.gui;

import java.util.Collection;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * A tab that shows the table's rows as a chart. The tab's name is the component's name; the chart
 * is built again from the rows on every update.
 */
public abstract class JSuperChart<DATA> extends JSuperPanel<DATA> {

    protected JSuperChart(String chartTabName) {
        setName(chartTabName);
    }

    public abstract JFreeChart createChart(Collection<DATA> collection);

    @Override
    public void updateData(Collection<DATA> data) {
        removeAll();
        add(new ChartPanel(createChart(data)));
        revalidate();
        repaint();
    }
}
