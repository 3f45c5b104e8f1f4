/*
 * Declares the printing operations that receipt and report code can call on a point-of-sale
 * printer. These cover plain, centred, right-aligned, compact and double-sized text, two-column
 * and multi-column lines, separators and a full paper cut. They also cover QR codes, bar codes and
 * images, plus a draft flag that callers can query.
 */
package si.quasara.blagajna.sale.report;

import java.awt.image.BufferedImage;

import si.quasara.fiscalisation.slo.QrCode;

public interface PosPrinter {
    void println(String s);

    void printCenterDoubleHeight(String s);

    void printCenterDoubleSize(String s);

    void printlnDoubleSize(String s);

    void printCenterCompact(String s);

    void newLine();

    void cutFull();

    void printlnLeftRight(String string1, String string2);

    void printlnLeftRightDoubleSize(String string1, String string2);

    void printlnLeftRightBottomBorder(String string1, String string2);

    void printSingleLine();

    void printRight(String s);

    void printCenter(String s);

    void printMultilineCenter(String s);

    void printColumns(int[] width, char[] alignment, String... columns);

    boolean isDraft();

    void printQrCode(QrCode qrCode);

    void printQrCode(QrCode qrCode, int size);

    void printBarCode(String value);

    void printImage(BufferedImage img, int type);
}
