/*
 * Converts a Document to and from CSV text in which each row holds key, index, field, type and
 * value. parse groups rows into field maps, with item rows keyed by their numeric index and all
 * other rows by key plus index such as document0. getDocument then builds the Document from the
 * document0 and invoicee0 groups and one DocumentLine per item group. getDocumentDataString goes
 * the other way, writing document, customer, invoicee and per-line rows through
 * getDocumentDataLine. The shared static formats fix dates as yyyyMMdd and decimals as six
 * fraction digits with a dot, in both directions.
 */
package si.quasara.talvavio;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentDataHeaders;
import si.quasara.talvavio.cloudservice.dto.DocumentDataItem;
import si.quasara.talvavio.cloudservice.dto.DocumentLine;

class DocumentDataParser {

    /**
     * Dates are written and read with the same yyyyMMdd pattern, so a round trip keeps the day and
     * drops the time of day.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Locale.US symbols keep a dot as the separator whatever the default locale, so no comma
     * appears inside a number in the CSV; 12.5 becomes 12.500000.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
    private static final String INT_TYPE_NAME = "int";
    private static final String STRING_TYPE_NAME = "string";
    private static final String DATE_TYPE_NAME = "date";
    private static final String DOUBLE_TYPE_NAME = "double";
    private static final String DOCUMENT_KEY_NAME = "document";
    /**
     * Equals document0, the group key parse builds for the document rows, which are written with
     * index 0.
     */
    private static final String DOCUMENT_WITH_INDEX_KEY_NAME = DOCUMENT_KEY_NAME + 0;
    private static final String DOCUMENT_TYPE_FIELD_NAME = "ddType";
    private static final String DOCUMENT_NUMBER_FIELD_NAME = "ddNumber";
    private static final String DOCUMENT_DATE_FIELD_NAME = "ddDocumentDate";
    private static final String DOCUMENT_SERVICE_DATE_FIELD_NAME = "ddServiceDate";
    private static final String DOCUMENT_AMOUNT_FIELD_NAME = "ddAmount";
    private static final String CUSTOMER_KEY_NAME = "customer";
    private static final String CUSTOMER_NAME_FIELD_NAME = "dcdName";
    private static final String CUSTOMER_BUSINESS_UNIT_STREET_FIELD_NAME = "dcdBUStreet";
    private static final String CUSTOMER_VAT_FIELD_NAME = "dcdVATId";
    private static final String SUPPLIER_KEY_NAME = "invoicee";
    /**
     * Equals invoicee0; the supplier fields are written under this key and read back from it.
     */
    private static final String SUPPLIER_WITH_INDEX_KEY_NAME = SUPPLIER_KEY_NAME + 0;
    /**
     * Shares its field names with the customer constants; only the row key tells the two parties
     * apart.
     */
    private static final String SUPPLIER_NAME_FIELD_NAME = "dcdName";
    private static final String SUPPLIER_VAT_FIELD_NAME = "dcdVATId";
    private static final String DOCUMENT_ITEM_KEY_NAME = "item";
    private static final String DOCUMENT_ITEM_EAN_FIELD_NAME = "didEAN";
    private static final String DOCUMENT_ITEM_NAME_FIELD_NAME = "didName";
    private static final String DOCUMENT_ITEM_LEVEL_FIELD_NAME = "didLevel";
    private static final String DOCUMENT_ITEM_PRICE_FIELD_NAME = "didPrice";
    private static final String DOCUMENT_ITEM_AMOUNT_FIELD_NAME = "didAmount";
    private static final String DOCUMENT_ITEM_UNIT_FIELD_NAME = "didUnit";
    private static final String DOCUMENT_ITEM_WEIGHT_FIELD_NAME = "didWeight";
    private static final String DOCUMENT_ITEM_VAT_FIELD_NAME = "didVAT";
    private static final String DOCUMENT_ITEM_DISCOUNT_FIELD_NAME = "didDiscount";
    private static final String DOCUMENT_ITEM_REFERENCE_DOCUMENT_TYPE_FIELD_NAME = "didReferenceDocumentType";
    private static final String DOCUMENT_ITEM_REFERENCE_DOCUMENT_DATE_FIELD_NAME = "didReferenceDocumentDAte";
    private static final String DOCUMENT_ITEM_REFERENCE_DOCUMENT_NAME_FIELD_NAME = "didReferenceDocumentName";

    /**
     * Returns null for null or empty text or for an IOException from the reader. A non-numeric
     * item index or number value throws a runtime exception. Without a document0 or invoicee0
     * group, getDocument is handed null and fails with a NullPointerException.
     */
    static Document parse(String documentData) {
        if (isEmptyOrNull(documentData)) {
            return null; // Unable to parse empty document
        }
        Map<String, Map<String, DocumentDataItem>> documentDataMap = new HashMap<>();
        Map<Integer, Map<String, DocumentDataItem>> documentDataItemMap = new HashMap<>();
        try {
            // Column names come from the DocumentDataHeaders constants in declaration order, and
            // no row is skipped as a header. The first line is therefore data, and the enum order
            // must match the writer's key, index, field, type, value order.
            for (CSVRecord record : CSVFormat.DEFAULT.withHeader(DocumentDataHeaders.class).parse(new StringReader(documentData))) {
                // Row key plus index; for example, key document with index 0 gives document0.
                String key = record.get(DocumentDataHeaders.key) + record.get(DocumentDataHeaders.index);
                String itemKey = record.get(DocumentDataHeaders.field);
                String itemType = record.get(DocumentDataHeaders.type);
                String itemValue = record.get(DocumentDataHeaders.value);

                // Item rows are grouped by the parsed index instead, so the rows item,3,didName
                // and item,3,didPrice land in the same map under 3.
                if (DOCUMENT_ITEM_KEY_NAME.equals(record.get(DocumentDataHeaders.key))) {
                    int lineNumber = Integer.parseInt(record.get(DocumentDataHeaders.index));
                    if (!documentDataItemMap.containsKey(lineNumber)) {
                        documentDataItemMap.put(lineNumber, new HashMap<>());
                    }
                    // put replaces an earlier field of the same name in the group, so the last row
                    // for a field wins; the same holds for the non-item groups below.
                    documentDataItemMap.get(lineNumber).put(itemKey, new DocumentDataItem(itemKey, itemType, itemValue));
                } else {
                    if (!documentDataMap.containsKey(key)) {
                        documentDataMap.put(key, new HashMap<>());
                    }
                    documentDataMap.get(key).put(itemKey, new DocumentDataItem(itemKey, itemType, itemValue));
                }
            }
            // Only the document0 and invoicee0 groups are used; customer rows and other indexes
            // are collected but never read. Lines follow the HashMap's iteration order, which is
            // not guaranteed to be index order.
            return getDocument(
                    documentDataMap.get(DOCUMENT_WITH_INDEX_KEY_NAME),
                    documentDataMap.get(SUPPLIER_WITH_INDEX_KEY_NAME),
                    documentDataItemMap.values()
            );
        } catch (IOException e) {
            // An IOException yields null, the same result as empty input.
            return null;
        }
    }

    /**
     * Creates the CSV data representation of the given document, one line per field,
     * suitable for uploading the document to the cloud service.
     *
     * @param document given document
     * @return document data as string
     */
    static String getDocumentDataString(Document document) {
        StringBuilder documentData = new StringBuilder();
        // The type is written unquoted, as a plain int.
        documentData.append(getDocumentDocumentDataLine(DOCUMENT_TYPE_FIELD_NAME, INT_TYPE_NAME, String.valueOf(document.getType())));
        // Text values are wrapped in quotes so that a comma inside them stays in the value column
        // when CSVFormat.DEFAULT reads the row back.
        documentData.append(getDocumentDocumentDataLine(DOCUMENT_NUMBER_FIELD_NAME, STRING_TYPE_NAME, "\"" + document.getNumber() + "\""));
        // getDateString passes the date straight to the formatter, so both dates must be set or
        // formatting throws.
        documentData.append(getDocumentDocumentDataLine(DOCUMENT_DATE_FIELD_NAME, DATE_TYPE_NAME, getDateString(document.getDate())));
        documentData.append(getDocumentDocumentDataLine(DOCUMENT_SERVICE_DATE_FIELD_NAME, DATE_TYPE_NAME, getDateString(document.getServiceDate())));
        // Six fraction digits; for example, an amount of 3 is written as 3.000000.
        documentData.append(getDocumentDocumentDataLine(DOCUMENT_AMOUNT_FIELD_NAME, DOUBLE_TYPE_NAME, decimalFormat.format(document.getAmount())));

        documentData.append(getCustomerDocumentDataLine(CUSTOMER_NAME_FIELD_NAME, STRING_TYPE_NAME, "\"" + document.getCustomerName() + "\""));
        documentData.append(getCustomerDocumentDataLine(CUSTOMER_VAT_FIELD_NAME, STRING_TYPE_NAME, document.getCustomerVAT()));
        documentData.append(getCustomerDocumentDataLine(CUSTOMER_BUSINESS_UNIT_STREET_FIELD_NAME, STRING_TYPE_NAME, document.getCustomerName()));

        // Written under invoicee, the key from which parse reads the supplier.
        documentData.append(getSupplierDocumentDataLine(SUPPLIER_NAME_FIELD_NAME, STRING_TYPE_NAME, "\"" + document.getSupplierName() + "\""));
        documentData.append(getSupplierDocumentDataLine(SUPPLIER_VAT_FIELD_NAME, STRING_TYPE_NAME, document.getSupplierVAT()));

        // idx starts at 0 and becomes each item's row index, which parse uses to regroup the
        // fields of one line. Only EAN, name, price, amount, VAT and discount are written, not the
        // level, unit, weight or reference fields that parse also reads.
        int idx = 0;
        for (DocumentLine line : document.getLines()) {
            documentData.append(getItemDocumentDataLine(idx, DOCUMENT_ITEM_EAN_FIELD_NAME, STRING_TYPE_NAME, line.getEAN()));
            documentData.append(getItemDocumentDataLine(idx, DOCUMENT_ITEM_NAME_FIELD_NAME, STRING_TYPE_NAME, "\"" + line.getName() + "\""));
            // Price is written with six decimals but read back rounded to four; the other decimals
            // are read back rounded to two.
            documentData.append(getItemDocumentDataLine(idx, DOCUMENT_ITEM_PRICE_FIELD_NAME, DOUBLE_TYPE_NAME, decimalFormat.format(line.getPrice())));
            documentData.append(getItemDocumentDataLine(idx, DOCUMENT_ITEM_AMOUNT_FIELD_NAME, DOUBLE_TYPE_NAME, decimalFormat.format(line.getAmount())));
            documentData.append(getItemDocumentDataLine(idx, DOCUMENT_ITEM_VAT_FIELD_NAME, DOUBLE_TYPE_NAME, decimalFormat.format(line.getVAT())));
            documentData.append(getItemDocumentDataLine(idx, DOCUMENT_ITEM_DISCOUNT_FIELD_NAME, DOUBLE_TYPE_NAME, decimalFormat.format(line.getDiscount())));
            idx++;
        }

        return documentData.toString();
    }

    private static String getDocumentDocumentDataLine(String field, String type, String value) {
        return getDocumentDataLine(DOCUMENT_KEY_NAME, 0, field, type, value);
    }

    private static String getCustomerDocumentDataLine(String field, String type, String value) {
        return getDocumentDataLine(CUSTOMER_KEY_NAME, 0, field, type, value);
    }

    private static String getSupplierDocumentDataLine(String field, String type, String value) {
        return getDocumentDataLine(SUPPLIER_KEY_NAME, 0, field, type, value);
    }

    private static String getItemDocumentDataLine(int index, String field, String type, String value) {
        return getDocumentDataLine(DOCUMENT_ITEM_KEY_NAME, index, field, type, value);
    }

    /**
     * Joins the five columns with commas and ends the row with CRLF, the record separator of
     * CSVFormat.DEFAULT. The value is added as given, so any quoting comes from the caller. For
     * example, item, 2, didPrice, double, 1.500000 gives item,2,didPrice,double,1.500000 followed
     * by CRLF.
     */
    private static String getDocumentDataLine(String key, int index, String field, String type, String value) {
        StringBuilder line = new StringBuilder(key);
        line.append(",");
        line.append(index);
        line.append(",");
        line.append(field);
        line.append(",");
        line.append(type);
        line.append(",");
        line.append(value);
        line.append("\r\n");
        return line.toString();
    }

    /**
     * Builds the Document from the number, type and both dates of the document group and the name
     * and VAT of the supplier group, then adds one DocumentLine per item group. Absent fields
     * become null, or 0 for ints, through the value helpers, so a partial group still yields a
     * line.
     */
    private static Document getDocument(
            Map<String, DocumentDataItem> documentMap,
            Map<String, DocumentDataItem> supplierMap,
            Collection<Map<String, DocumentDataItem>> documentDataItems
    ) {
        Document document = new Document(
                getStringValue(DOCUMENT_NUMBER_FIELD_NAME, documentMap),
                getIntValue(DOCUMENT_TYPE_FIELD_NAME, documentMap),
                getDateValue(DOCUMENT_DATE_FIELD_NAME, documentMap),
                getDateValue(DOCUMENT_SERVICE_DATE_FIELD_NAME, documentMap),
                getStringValue(SUPPLIER_NAME_FIELD_NAME, supplierMap),
                getStringValue(SUPPLIER_VAT_FIELD_NAME, supplierMap)
        );

        for (Map<String, DocumentDataItem> documentDataItemValue : documentDataItems) {
            DocumentLine documentLine = new DocumentLine();
            documentLine.setEAN(getStringValue(DOCUMENT_ITEM_EAN_FIELD_NAME, documentDataItemValue));
            documentLine.setName(getStringValue(DOCUMENT_ITEM_NAME_FIELD_NAME, documentDataItemValue));
            documentLine.setLevel(getIntValue(DOCUMENT_ITEM_LEVEL_FIELD_NAME, documentDataItemValue));
            // Price keeps four decimals and the other decimals keep two, all rounded half up:
            // 1.234550 becomes a price of 1.2346, and 2.345000 as an amount becomes 2.35.
            documentLine.setPrice(getBigDecimalValue(DOCUMENT_ITEM_PRICE_FIELD_NAME, documentDataItemValue, 4));
            documentLine.setAmount(getBigDecimalValue(DOCUMENT_ITEM_AMOUNT_FIELD_NAME, documentDataItemValue));
            documentLine.setUnit(getIntValue(DOCUMENT_ITEM_UNIT_FIELD_NAME, documentDataItemValue));
            documentLine.setWight(getBigDecimalValue(DOCUMENT_ITEM_WEIGHT_FIELD_NAME, documentDataItemValue));
            documentLine.setVAT(getBigDecimalValue(DOCUMENT_ITEM_VAT_FIELD_NAME, documentDataItemValue));
            documentLine.setDiscount(getBigDecimalValue(DOCUMENT_ITEM_DISCOUNT_FIELD_NAME, documentDataItemValue));
            documentLine.setReferenceDocumentType(getIntValue(DOCUMENT_ITEM_REFERENCE_DOCUMENT_TYPE_FIELD_NAME, documentDataItemValue));
            documentLine.setReferenceDocumentDate(getDateValue(DOCUMENT_ITEM_REFERENCE_DOCUMENT_DATE_FIELD_NAME, documentDataItemValue));
            documentLine.setReferenceDocumentName(getStringValue(DOCUMENT_ITEM_REFERENCE_DOCUMENT_NAME_FIELD_NAME, documentDataItemValue));

            document.addDocumentLine(documentLine);
        }

        return document;
    }

    private static String getDateString(Date date) {
        return dateFormat.format(date);
    }

    /**
     * A missing field gives null; otherwise the text is returned as the CSV parser produced it,
     * with enclosing quotes already removed.
     */
    private static String getStringValue(String fieldName, Map<String, DocumentDataItem> documentDataItemMap) {
        if (!documentDataItemMap.containsKey(fieldName)) {
            return null;
        }
        return documentDataItemMap.get(fieldName).getValue();
    }

    /**
     * A missing field, or text that yyyyMMdd cannot parse, gives null instead of an exception.
     */
    private static Date getDateValue(String fieldName, Map<String, DocumentDataItem> documentDataItemMap) {
        if (!documentDataItemMap.containsKey(fieldName)) {
            return null;
        }
        try {
            return dateFormat.parse(documentDataItemMap.get(fieldName).getValue());
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal getBigDecimalValue(String fieldName, Map<String, DocumentDataItem> documentDataItemMap) {
        return getBigDecimalValue(fieldName, documentDataItemMap, 2);
    }

    private static BigDecimal getBigDecimalValue(String fieldName, Map<String, DocumentDataItem> documentDataItemMap, int scale) {
        if (!documentDataItemMap.containsKey(fieldName)) {
            return null;
        }
        // new BigDecimal throws NumberFormatException for non-numeric text, and it is not caught
        // here.
        return new BigDecimal(documentDataItemMap.get(fieldName).getValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * A missing field gives 0, which cannot be told apart from an explicit 0; non-numeric text
     * throws NumberFormatException.
     */
    private static int getIntValue(String fieldName, Map<String, DocumentDataItem> documentDataItemMap) {
        if (!documentDataItemMap.containsKey(fieldName)) {
            return 0;
        }
        return Integer.parseInt(documentDataItemMap.get(fieldName).getValue());
    }

    private static List<String> splitMultiLineString(String multiLineString) {
        return Arrays.asList(multiLineString.split("\\r\\n|\\n\\r|\\n|\\r"));
    }

    /**
     * Only null and zero length count as empty; a string of spaces does not.
     */
    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

}
