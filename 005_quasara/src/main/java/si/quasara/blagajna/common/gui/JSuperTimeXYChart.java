/*
 * Builds a time-series chart from a data collection, with one dataset per
 * ChartTimeXYDatasetProvider. Each provider gets its own dataset, range axis and renderer, all
 * drawn in the provider's color, so several value scales share one time axis. Index i in the
 * providers array is also index i for the dataset, the axis and the renderer.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Color;
import java.util.Collection;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;

public class JSuperTimeXYChart<DATA> extends JSuperChart<DATA> {

    private ChartTimeXYDatasetProvider[] dataProviders;
    /**
     * Shared panel used only to read the default Swing component font for axis labels and ticks.
     */
    private static final JPanel PIGGY_COMPONENT = new JPanel();

    public JSuperTimeXYChart(String chartTabName, ChartTimeXYDatasetProvider... dataProviders) {
        super(chartTabName);
        this.dataProviders = dataProviders;
    }

    @Override
    public JFreeChart createChart(Collection<DATA> collection) {
        // Legend and tooltips are on and URLs are off; no dataset is passed here, because
        // addDataSet adds one per provider.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", "", null, true, true, false);
        chart.setAntiAlias(true);
        chart.setBackgroundPaint(Color.WHITE);
        configurePlot(chart.getXYPlot(), collection);
        return chart;
    }

    private void configurePlot(XYPlot plot, Collection<DATA> collection) {
        ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);
        for (int i = 0; i < dataProviders.length; i++) {
            addDataSet(i, plot, collection, dataProviders[i]);
        }
        plot.setBackgroundPaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.GRAY);
        plot.setDomainGridlinePaint(Color.GRAY);
    }

    private void addDataSet(int i, XYPlot plot, Collection<DATA> collection, ChartTimeXYDatasetProvider dataProvider) {
        final Color color = dataProvider.getColor();
        plot.setRangeAxis(i, createRangeAxis(color));
        plot.setDataset(i, dataProvider.getXYDataset(collection));
        // Ties dataset i to axis i, so the second provider, for example, is scaled against its own
        // colored axis rather than the first provider's.
        plot.mapDatasetToRangeAxis(i, i);
        plot.setRenderer(i, createRenderer(color));
    }

    private StandardXYItemRenderer createRenderer(Color color) {
        StandardXYItemRenderer renderer = new StandardXYItemRenderer();
        // Only series 0 of each dataset gets the provider's color.
        renderer.setSeriesPaint(0, color);
        return renderer;
    }

    private NumberAxis createRangeAxis(Color color) {
        NumberAxis axis2 = new NumberAxis("");
        axis2.setTickLabelFont(PIGGY_COMPONENT.getFont());
        axis2.setLabelFont(PIGGY_COMPONENT.getFont());
        axis2.setAutoRangeIncludesZero(true);
        axis2.setLabelPaint(color);
        axis2.setTickMarkPaint(color);
        axis2.setTickLabelPaint(color);
        return axis2;
    }
}
