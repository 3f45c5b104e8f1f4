/*
 * Stand-in for the weighing library (si.quasara.wightscale, weight-scale-1.0.jar) that drives the
 * scales and their customer display over a serial port. The library is not available and the
 * scale is a device, so it is not rebuilt: the stand-in has the calls the program makes, opens no
 * port and answers no weighing. Its library checksum is the MD5 of the jar it is loaded from, so
 * the program's check against the expected checksum stays in force.
 */
package si.quasara.wightscale;

import gnu.io.PortInUseException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import si.quasara.wightscale.validation.LibraryChecksumValidator;

/**
 * A scale on a serial port, with the customer display attached to it.
 */
public class Scale {

    private final ScaleTypes type;
    private Logger log = Logger.getLogger(Scale.class);
    private String portName;

    Scale(ScaleTypes type) {
        this.type = type;
    }

    /**
     * Checks the library against the expected checksum (InvalidLibraryException when it differs)
     * and then opens the scale's port.
     */
    public void init(Logger log, ScaleTypes scaleType, String portName, ErrorHandler errorHandler, Integer dialogAutoCloseSeconds,
                     String expectedLibraryChecksum)
            throws PortInUseException, IOException, TooManyListenersException, WeightScaleException {
        this.log = log;
        this.portName = portName;
        LibraryChecksumValidator.getInstance().validate(expectedLibraryChecksum);
        throw new WeightScaleException("No " + type.type + " scale can be reached on " + portName + " on this machine");
    }

    public void initPosDisplay(String portName) {
        log.info("No customer display on " + portName);
    }

    public void showLabelOnPosDisplay(String label) {
        log.info("Customer display: " + label);
    }

    public void showNonWeighingProductOnPosDisplay(String productName, String unitPrice, String quantity, String total,
                                                   String orderTotal) {
        log.info("Customer display: " + productName + " " + quantity + " x " + unitPrice + " = " + total + " (" + orderTotal + ")");
    }

    public void showFinalAmountOnPosDisplay(String total) {
        log.info("Customer display: total " + total);
    }

    public void showIntermediateAmountOnPosDisplay(String total) {
        log.info("Customer display: subtotal " + total);
    }

    public Result getGrossWeightInGrams(String productName, BigDecimal grossPricePerGram, int packagingWeightGrams,
                                        WeighingMetric metric, BigDecimal orderTotal, JComponent parent)
            throws NoResultException, WeightScaleException, WeightScaleUnstableException, WeightScaleLockedException,
            TareOnScaleNotSupportedException {
        throw new NoResultException("The scale on " + portName + " gave no weighing");
    }

    /**
     * A weighing: the gross weight the scale measured and the packaging weight (tare) given.
     */
    public static class Result {

        private final int grossWeightInGrams;
        private final int packagingWeightGrams;

        public Result(int grossWeightInGrams, int packagingWeightGrams) {
            this.grossWeightInGrams = grossWeightInGrams;
            this.packagingWeightGrams = packagingWeightGrams;
        }

        public int getGrossWeightInGrams() {
            return grossWeightInGrams;
        }

        public int calculateNetWeightInGrams() {
            return grossWeightInGrams - packagingWeightGrams;
        }
    }
}
