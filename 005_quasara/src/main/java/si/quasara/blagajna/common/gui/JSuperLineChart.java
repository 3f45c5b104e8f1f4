/*
 * Builds JFreeChart line charts for a chart tab: a ChartLineDatasetProvider turns a collection
 * into a category dataset and supplies the axis labels, and the chart is then styled. The styling
 * gives a white chart on a light grey plot with white range gridlines and integer ticks on a value
 * axis that always includes zero. Category labels are rotated to read downwards, and dashed
 * strokes tell the first two series apart.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collection;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;

public class JSuperLineChart extends JSuperChart {
    private ChartLineDatasetProvider dataProvider;

    /**
     * Both series are 2 units wide with round ends; the first uses 10-unit dashes with 6-unit gaps
     * and the second 6 and 6, so the two stay distinct without relying on colour, while any
     * further series keep the renderer's default stroke.
     */
    private static final BasicStroke FIRST_SERIES_STROKE = new BasicStroke(2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 1f, new float[]{10, 6}, 0.0f);
    private static final BasicStroke SECOND_SERIES_STROKE = new BasicStroke(2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 1f, new float[]{6, 6}, 0.0f);

    public JSuperLineChart(String chartTabName) {
        super(chartTabName);
    }

    public JSuperLineChart(
            String chartTabName,
            ChartLineDatasetProvider dataProvider) {
        super(chartTabName);

        this.dataProvider = dataProvider;
    }

    /**
     * Relies on the provider from the two-argument constructor; the provider's category label
     * becomes the range (value) axis label.
     */
    @Override
    public JFreeChart createChart(Collection collection) {
        return createChart(dataProvider.getCategoryDataset(collection), dataProvider.getDomainLabel(), dataProvider.getCategoryLabel());
    }

    public JFreeChart createChart(CategoryDataset dataset, String domainAxisLabel, String rangeAxisLabel) {

        // ChartFactory.createLineChart builds a CategoryPlot with a LineAndShapeRenderer and a
        // NumberAxis for values, and the casts in the configure methods rely on this.
        JFreeChart chart = ChartFactory.createLineChart(
                "",      // chart title
                domainAxisLabel,                        // domain axis label
                rangeAxisLabel,                       // range axis label
                dataset,                        // data
                PlotOrientation.VERTICAL,     // orientation
                true, true, false);                   // legend, tooltips, urls

        chart.setBackgroundPaint(Color.white);

        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        configurePlot(plot);

        return chart;
    }

    private void configurePlot(CategoryPlot plot) {
        plot.setBackgroundPaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.white);
        configureRangeAxis(plot);
        configureCategoryAxis(plot);
        configureRenderer(plot);
    }

    private void configureRenderer(CategoryPlot plot) {
        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
        renderer.setSeriesStroke(0, FIRST_SERIES_STROKE);
        renderer.setSeriesStroke(1, SECOND_SERIES_STROKE);
    }


    private void configureCategoryAxis(CategoryPlot plot) {
        CategoryAxis xAxis = plot.getDomainAxis();
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
    }

    private void configureRangeAxis(CategoryPlot plot) {
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the value axis from showing fractional steps.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setAutoRangeIncludesZero(true);
    }
}
