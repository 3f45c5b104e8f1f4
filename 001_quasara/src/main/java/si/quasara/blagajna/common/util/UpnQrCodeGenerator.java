/*
 * Builds a UPN QR payment code image for an invoice, payable to the organization unit's first bank
 * account. generate writes newline-separated fields in a fixed order: the UPNQR marker, payer name
 * and address, padded amount, purpose code and text, due date, recipient account, SI-prefixed
 * reference and recipient name and address. It then appends the length of the text so far. The
 * text goes through a UTF-8 encoder and on to ZXing, which renders a 240-pixel QR code with low
 * error correction. null is returned when there is no bank account or encoding fails.
 */
package si.quasara.blagajna.common.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class UpnQrCodeGenerator {

    private static final Logger LOG = Logger.getLogger(UpnQrCodeGenerator.class);

    public BufferedImage generate(Invoice invoice, Party organizationUnit) {
        final Set<BankAccount> bankAccounts = organizationUnit.getBankAccounts(true);
        // With no bank account there is no recipient, so callers get null instead of an image.
        if (bankAccounts.isEmpty()) {
            return null;
        }
        final BankAccount bankAccount = bankAccounts.iterator().next(); //only the first bank account is used
        final StringBuilder text = new StringBuilder("UPNQR").append("\n");
        // Four empty fields keep later fields in place; each field takes exactly one line even
        // when empty.
        text.append("\n").append("\n").append("\n").append("\n");
        PartySummary purchaser = invoice.getPurchaser();
        if (purchaser != null) {
            // The payer name is flattened to one line and cut to 30 characters; the recipient
            // lines further down allow 32.
            text.append(StringUtils.trunc(StringUtils.convertNewLinesToSpaces(purchaser.getParty().getDisplayName()), 30)).append("\n");
            final GeographicAddress purchaserAddress = purchaser.getParty().getDefaultAddress();
            if (purchaserAddress != null) {
                text.append(StringUtils.trunc(purchaserAddress.getAddressLine(), 30)).append("\n");
                text.append(StringUtils.trunc(purchaserAddress.getPost().getFullPost(), 30)).append("\n");
            } else {
                // A missing payer address, or a missing payer, still emits empty lines so the
                // field count stays fixed.
                text.append("\n").append("\n");
            }
        } else {
            text.append("\n").append("\n").append("\n");
        }
        // Keeps only the amount's digits, padded to 11, e.g. a localized "1.234,56" becomes
        // "00000123456".
        text.append(StringUtils.leftPad(StringUtils.extractDigits(invoice.getUnpaidAmount().toLocalizedAmountString()), 11, '0')).append("\n");
        text.append("\n").append("\n");
        text.append("OTHR").append("\n");
        text.append("Plačilo računa ").append(invoice.getNumber().getFullNumber()).append("\n");
        // The due date is the document date plus the payment-due days, e.g. 30 days after issue.
        final Date finalPaymentDate = DateUtils.addDays(invoice.getDocumentTimestamp(), invoice.getPaymentDueDays());
        text.append(I18n.i18n(finalPaymentDate, DateFormatKey.SHORT_DATE)).append("\n");
        text.append(bankAccount.getNormalizedNumber()).append("\n");
        // Removes spaces from the reference and puts SI in front.
        text.append("SI").append(StringUtils.removeSpaces(invoice.getReference())).append("\n");
        text.append(StringUtils.trunc(StringUtils.convertNewLinesToSpaces(organizationUnit.getDisplayName()), 32)).append("\n");
        final GeographicAddress address = organizationUnit.getDefaultAddress();
        if (address != null) {
            text.append(StringUtils.trunc(address.getAddressLine(), 32)).append("\n");
            text.append(StringUtils.trunc(address.getPost().getFullPost(), 32)).append("\n");
        } else {
            text.append("\n").append("\n");
        }
        // Appends the number of characters written so far, e.g. 150; this count line itself is not
        // included.
        text.append(text.length()).append("\n");
        BitMatrix bitMatrix = generateBitMatrix(getUTF8Text(text.toString()));

        return bitMatrix == null ? null : MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    private String getUTF8Text(String text) {
        Charset charset = Charset.forName("UTF-8");
        try {
            ByteBuffer bytes = charset.newEncoder().encode(CharBuffer.wrap(text));
            // Only the first limit bytes hold the encoding; the backing array can be longer.
            return new String(bytes.array(), 0, bytes.limit(), charset);
        } catch (CharacterCodingException e) {
            // Text the encoder rejects, such as an unpaired surrogate, is logged and yields null.
            LOG.error(e);
            return null;
        }
    }

    private BitMatrix generateBitMatrix(String contentsToEncode) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            // ZXing scales the code to 240 by 240 pixels, and the UTF-8 hint makes characters such
            // as č encode as UTF-8 bytes.
            return writer.encode(contentsToEncode, BarcodeFormat.QR_CODE, 240, 240, hints);
        } catch (WriterException e) {
            LOG.error(e);
            return null;
        }
    }
}
