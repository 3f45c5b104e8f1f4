/*
 * Exports the product catalogue from the database to an XML product library file, and reads the
 * newest such file back into templates. Export starts from a Swing dialog: it creates the output
 * file, builds a dom4j document inside one Hibernate session, writes it pretty-printed, and can
 * zip and upload it. The document draws on a product-type-to-catalog-product map that is built
 * once, before any elements are created. Import finds the local library file with the highest
 * numeric suffix, parses it, and keys a template for each top-level ProductType element in a
 * sorted map.
 */
package si.quasara.blagajna.common.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.UploadCarrierClient;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.library.CatalogProductTemplate;
import si.quasara.blagajna.product.library.ProductTypeTemplate;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;

public class ProductLibraryUtils {
    private static final Logger LOG = Logger.getLogger(ProductLibraryUtils.class);

    /**
     * Written as the LibraryVersion element of every exported document.
     */
    public static Integer libraryVersion = 5;

    /**
     * Formats each product type's latest measurement date as 14 digits with no separators.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * The folder field accepts only directories and starts at the product library folder, and
     * upload is preselected. Pressing OK exports to the chosen folder using the checkbox value;
     * any other command only closes the dialog.
     */
    public static void showExportDialog(final JComponent ownerComponent) {
        JPanel contentPane = new JPanel(new BorderLayout(10, 10));
        final MgDialog dialog = new MgDialog(ownerComponent,
                I18n.i18n("ProductLibraryUtils.ExportDialog.Title", "Export product library to folder"), false, contentPane);

        final MgFileBrowseField browseField = new MgFileBrowseField();
        browseField.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        browseField.setFile(AdvantikConstants.PRODUCT_LIBRARY_DIR);
        JOkCancel okCancel = new JOkCancel();

        MgLabel label = new MgLabel(I18n.i18n("ProductLibraryUtils.ExportDialog.Label", "Select output folder"));

        final MgCheckBox uploadCheckBox = new MgCheckBox(I18n.i18n("ProductLibraryUtils.ExportDialog.UploadLabel", "Upload to upgrade server"));
        uploadCheckBox.setSelectedDefault(true);

        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(uploadCheckBox, BorderLayout.NORTH);
        contentPane.add(label, BorderLayout.LINE_START);
        contentPane.add(browseField, BorderLayout.CENTER);
        contentPane.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    exportLibrary(ownerComponent, browseField.getFile(), uploadCheckBox.isSelected());
                }
                dialog.dispose();
            }
        });
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
    }

    private static void exportLibrary(JComponent ownerComponent, File outputFolder, boolean upload) {
        // The suffix is milliseconds divided by 6000, so it changes every six seconds. For
        // example, 1,200,000 ms gives productlib200.xml. Exports within the same six seconds get
        // the same name and reach the overwrite prompt.
        File outputFile = new File(outputFolder, "productlib" + DateUtils.getCalendar().getTimeInMillis() / 100 / 60 + ".xml");
        try {
            // createNewFile returns false when the file already exists, and that is the only case
            // that asks the user. Declining leaves the existing file untouched and skips both
            // writing and upload.
            if (!outputFile.createNewFile()) {
                int answer = JOptionPane.showConfirmDialog(ownerComponent,
                        I18n.i18n("ProductLibraryUtils.OverwriteConfirmation.Message", "File already exists, do you want to overwrite it?"),
                        I18n.i18n("ProductLibraryUtils.OverwriteConfirmation.Title", "Overwrite confirmation"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            Document document = createXmlDocument();
            writeDocumentToFile(outputFile, document);
            if (upload) {
                upload(outputFile);
            }

        } catch (IOException ex) {
            // I/O failures from creating or writing the file reach the user as a generic
            // UserException, and the underlying exception is not kept.
            throw new UserException(I18n.i18n("ProductLibraryUtils.IOExceptionMessage", "Error writing to file!"));
        }
    }

    /**
     * Zips the XML into a sibling file named with .zip appended to its full path, then posts that
     * archive twice: once with postProductLibrary and once with postProductLibraryToDevServer. A
     * zip failure is rethrown unchecked, so nothing is posted.
     */
    private static void upload(File file) {
        File zipedDbFile = new File(file.getAbsolutePath() + ".zip");
        try {
            FileUtils.zip(file, zipedDbFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        UploadCarrierClient uploadClient = new UploadCarrierClient();
        uploadClient.postProductLibrary(zipedDbFile);
        uploadClient.postProductLibraryToDevServer(zipedDbFile);
    }

    /**
     * The stream is closed even when writing fails. If the writer reports an unsupported encoding,
     * the whole file is rewritten through a PrintWriter with the document's compact asXML text.
     */
    private static void writeDocumentToFile(File outputFile, Document document) throws IOException {
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                XMLWriter xmlWriter = new XMLWriter(out, OutputFormat.createPrettyPrint());
                xmlWriter.write(document);
            } finally {
                out.close();
            }
        } catch (UnsupportedEncodingException ex) {
            PrintWriter writer = new PrintWriter(outputFile);
            try {
                writer.print(document.asXML());
            } finally {
                writer.close();
            }
        }
    }

    /**
     * The session is closed only in finally, after the full document is built, so every
     * association the element builders read is loaded while it is open. Each exportable type gets
     * its element, its catalog products and the types returned by findBySingleComponent for it.
     */
    private static Document createXmlDocument() {
        Session session = HibernateUtils.createSession();
        try {
            ProductTypeDAO productTypeDAO = ProductTypeDAO.getInstance(session);
            Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap = createProductTypeToCatalogProductMap(session);

            Document document = DocumentHelper.createDocument();
            Element library = document.addElement("ProductLibrary");
            library.addElement("LibraryVersion").addText(libraryVersion.toString());
            Element productsElement = library.addElement("Products");
            for (ProductType productType : productTypeDAO.findProductLibraryExportableProductTypes()) {
                Element productTypeElement = createElementForProductType(productType);
                productsElement.add(productTypeElement);
                createCatalogProductsElement(productTypeToCatalogProductsMap, productType, productTypeElement);
                createProductTypesElement(productTypeDAO, productTypeToCatalogProductsMap, productType, productTypeElement);
            }
            return document;
        } finally {
            session.close();
        }
    }

    /**
     * Groups every catalog product by its product type, deleted ones included; deleted products
     * are filtered out later. JOIN FETCH loads the type in the same query, so one query serves all
     * types. Types with no catalog products get no entry, and callers treat a missing entry as
     * empty.
     */
    @NotNull
    private static Map<ProductType, Set<CatalogProduct>> createProductTypeToCatalogProductMap(Session session) {
        Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap = new HashMap<ProductType, Set<CatalogProduct>>();
        List<CatalogProduct> catalogProducts = session.createQuery("SELECT cp FROM CatalogProduct cp JOIN FETCH cp.productType").list();
        for (CatalogProduct catalogProduct : catalogProducts) {
            Set<CatalogProduct> set = productTypeToCatalogProductsMap.get(catalogProduct.getProductType());
            if (set == null) {
                set = new HashSet<CatalogProduct>();
                productTypeToCatalogProductsMap.put(catalogProduct.getProductType(), set);
            }
            set.add(catalogProduct);
        }
        return productTypeToCatalogProductsMap;
    }

    /**
     * Lists the non-deleted types returned by findBySingleComponent for productType. Each one's
     * quantity attribute comes from its own component-quantity map at productType; with no entry
     * it is zero, written as "0", and only the amount is written, never the metric. Only their
     * catalog products are nested, so nesting stops at one level.
     */
    private static void createProductTypesElement(ProductTypeDAO productTypeDAO,
                                                  Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap,
                                                  ProductType productType, Element element) {
        Element productTypesElement = element.addElement("ProductTypes");
        for (ProductType relatedProductType : productTypeDAO.findBySingleComponent(productType, null, null)) {
            if (relatedProductType.isDeleted()) {
                continue;
            }
            Element relatedElement = createElementForProductType(relatedProductType);
            Quantity quantity = relatedProductType.getComponentQuantitiesMap().get(productType);
            if (quantity == null) {
                quantity = new Quantity(BigDecimal.ZERO, productType.getMetric());
            }
            relatedElement.addAttribute("quantity", quantity.getAmount().toString());
            createCatalogProductsElement(productTypeToCatalogProductsMap, relatedProductType, relatedElement);
            productTypesElement.add(relatedElement);
        }
    }

    /**
     * A CatalogProducts element is always added. It stays empty when the type has no map entry or
     * has only deleted products, and its order follows HashSet iteration.
     */
    private static void createCatalogProductsElement(Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap,
                                                     ProductType productType,
                                                     Element element) {
        Element catalogProductsElement = element.addElement("CatalogProducts");
        Set<CatalogProduct> catalogProducts = productTypeToCatalogProductsMap.get(productType);
        if (catalogProducts != null) {
            for (CatalogProduct catalogProduct : catalogProducts) {
                if (!catalogProduct.isDeleted()) {
                    catalogProductsElement.add(createCatalogProductElement(catalogProduct));
                }
            }
        }
    }


    /**
     * Joins category names from the top down with semicolons, leaving out the topmost ancestor and
     * encoding newlines as %0a. Example: Beer under Drinks under the root pushes Beer, Drinks,
     * root; the root is popped, which leaves Drinks;Beer. A null category, or one with no parent,
     * gives an empty string.
     */
    private static String recurseCategories(CatalogCategory category) {
        if (category == null) return "";

        Stack<String> stack = new Stack<String>();
        for ( ; category != null; category = category.getParentCategory()) {
            stack.push(category.getName().replaceAll("\n", "%0a"));
        }

        // Dont write me (first element - ROOT)
        stack.pop();

        StringBuilder sb = new StringBuilder();
        while (!stack.empty()) {
            sb.append(stack.pop());
            if (!stack.empty()) {
                sb.append(';');
            }
        }

        return sb.toString();
    }




    /**
     * Returns the largest numeric suffix among library files in the product library folder, or
     * null when there is none.
     */
    public static Long getEpochVersion() {
        return getEpochVersion(AdvantikConstants.PRODUCT_LIBRARY_DIR);
    }

    /**
     * Only names that start with the localised library name, end in .xml and have only digits
     * between the two count. Example with prefix P: P120.xml and P95.xml give 120, while Pold.xml
     * passes the filter but fails the pattern. When listFiles returns null the result is null, and
     * a digit run too long for a long makes parseLong throw.
     */
    private static Long getEpochVersion(File folder) {
        File[] XMLFiles= folder.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml") && name.startsWith(ProductLibraryLocalisationProvider.getLocalisedName());
            }
        });
        Long epoch = null;
        if (XMLFiles != null) {
            for (File XMLFile : XMLFiles) {
                String tempFileName = XMLFile.getName();
                Pattern patternToMatchAddressAndPost = Pattern.compile("^" + ProductLibraryLocalisationProvider.getLocalisedName() + "(\\d+)\\.xml$");
                Matcher matchAddressAndPost = patternToMatchAddressAndPost.matcher(tempFileName);

                if (matchAddressAndPost.matches()) {
                    Long tempFileEpoch = Long.parseLong(matchAddressAndPost.group(1));
                    if (epoch == null || tempFileEpoch > epoch) {
                        epoch = tempFileEpoch;
                    }
                }
            }
        }
        return epoch;
    }
    //Najde XML file v mapi produktne knjižnice.
    public static File findXMLFile() {
        return findXMLFile(AdvantikConstants.PRODUCT_LIBRARY_DIR);
    }
    /**
     * With no matching file the epoch is null, so the name contains the text null and the returned
     * file may not exist. parseXml checks for this before reading.
     */
    public static File findXMLFile(File dir) {
       return new File(dir, ProductLibraryLocalisationProvider.getLocalisedName() + getEpochVersion(dir) + ".xml");
    }




    /**
     * Null code, input tax, barcode, sales value, density and packaging weight become empty text.
     * Taxes are written as their percentage, and the sales value as its amount with the currency
     * code in an attribute. measurementDate holds the latest measurement date found by compareTo,
     * and stays empty when the type has no measurements.
     */
    private static Element createElementForProductType(ProductType productType) {
        Element element = DocumentHelper.createElement("ProductType");
        element.addElement("name").addText(productType.getName());
        element.addElement("description").addText(productType.getDescription());
        element.addElement("code").addText(StringUtils.emptyIfNull(productType.getCode()));
        element.addElement("type").addText(productType.getType().name());
        element.addElement("inventoryKeepingMethod").addText(productType.getInventoryKeepingMethod().name());
        element.addElement("includedInInventoryRevision").addText(String.valueOf(productType.isIncludedInInventoryRevision()));
        element.addElement("isInventoryByWeighing").addText(String.valueOf(productType.isInventoryByWeighing()));
        element.addElement("metric").addText(productType.getMetric().getCode());
        element.addElement("inputTaxType").addText(productType.getInputTaxType() == null ? "" : productType.getInputTaxType().getPercentage().toString());
        Element e = element.addElement("barcode");
        if (productType.getBarcode() != null) {
            e.addText(productType.getBarcode());
        }
        element.addElement("salesValue")
                .addAttribute("currency", productType.getSalesValue() == null ? "" : productType.getSalesValue().getCurrency().getCode())
                .addText(productType.getSalesValue() == null ? "" : productType.getSalesValue().getAmount().toString());
        element.addElement("selling").addText(String.valueOf(productType.isSelling()));
        element.addElement("purchasing").addText(String.valueOf(productType.isPurchasing()));
        element.addElement("density").addText(StringUtils.emptyIfNull(productType.getDensity()));
        element.addElement("packagingWeight").addText(StringUtils.emptyIfNull(productType.getPackagingWeight()));
        element.addElement("quantityDecimal").addText(String.valueOf(productType.isCatalogProductQuantityDecimal()));
        element.addElement("current").addText(String.valueOf(productType.isCurrent()));
        Date measurementDate = null;
        for (Measurement measurement : productType.getMeasurements()) {
            if (measurementDate == null || measurementDate.compareTo(measurement.getDate()) < 0) {
                measurementDate = measurement.getDate();
            }
        }
        Element dateElement = element.addElement("measurementDate");
        if (measurementDate != null) {
            dateElement.addText(dateFormat.format(measurementDate));
        }
        return element;
    }

    /**
     * Newlines in the button text become %0a, matching the category path encoding, and a null tax
     * type is written as empty text.
     */
    private static Element createCatalogProductElement(CatalogProduct catalogProduct) {
        Element element = DocumentHelper.createElement("CatalogProduct");
        element.addElement("name").addText(catalogProduct.getName());
        element.addElement("description").addText(catalogProduct.getDescription());
        element.addElement("code").addText(StringUtils.emptyIfNull(catalogProduct.getCode()));
        element.addElement("parentCatalogCategory").addText(recurseCategories(catalogProduct.getParentCategory()));
        element.addElement("internalName").addText(catalogProduct.getButtonText().replaceAll("\n", "%0a"));
        element.addElement("taxType").addText(catalogProduct.getTaxType() == null ? "" : catalogProduct.getTaxType().getPercentage().toString());
        element.addElement("mobileName").addText(catalogProduct.getMobileName());
        return element;
    }



    /**
     * A missing file produces a user error asking to upgrade. The stream is closed in finally, and
     * any read or parse failure is logged and rethrown as a UserException with a generic message.
     */
    public static Document parseXml() {
        // parse libary
        File xmlFile = findXMLFile();
        if (!xmlFile.exists()) {
            throw new UserException("Can not find product library xml file. Please upgrade.");
        }

        try {
            InputStream in = new FileInputStream(xmlFile);
            try {
                return new SAXReader().read(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LOG.error("Error opening product library xml", e);
            throw new UserException(I18n.i18n("ProductLibraryForm.LibraryFileSyntaxError", "Error opening library file"));
        }
    }


    /**
     * Every purchasing child template is mapped to its parent's full catalog product list. A
     * non-purchasing parent is dropped once any child was added, and is kept otherwise. Example: a
     * non-purchasing parent with purchasing child A and non-purchasing child B yields only A,
     * while a purchasing parent yields both A and the parent. The TreeMap uses
     * ProductTypeTemplate's natural ordering, and a key that compares equal to an earlier one
     * replaces its entry.
     */
    public static SortedMap<ProductTypeTemplate, List<CatalogProductTemplate>> loadTemplateMap() {
        SortedMap<ProductTypeTemplate, List<CatalogProductTemplate>> templateMap =
                new TreeMap<ProductTypeTemplate, List<CatalogProductTemplate>>();

        Document document = parseXml();

        List<Element> stockElements = document.selectNodes("/ProductLibrary/Products/ProductType");
        for (Element element : stockElements) {
            ProductTypeTemplate template = new ProductTypeTemplate(element);
            LOG.info("Read product type template: " + template.getName());
            List<CatalogProductTemplate> catalogProductTemplates = template.getAllCatalogProductTemplates();
            boolean added = false;
            for (ProductTypeTemplate childTemplate : template.getProductTypeTemplates()) {
                if (childTemplate.isPurchasing()) {
                    templateMap.put(childTemplate, catalogProductTemplates);
                    added = true;
                }
            }
            if (!template.isPurchasing() && added) {
                continue;
            }
            templateMap.put(template, catalogProductTemplates);
        }

        return templateMap;
    }
}
