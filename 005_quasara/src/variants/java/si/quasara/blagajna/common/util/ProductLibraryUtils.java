/*
 * Exports the product library from the database to an XML file and reads the newest library file
 * back as templates. Export runs from showExportDialog through exportLibrary, which builds the
 * document in createXmlDocument inside one Hibernate session, writes it, and can zip and upload
 * it. Import runs from loadTemplateMap through parseXml, findXMLFile and getEpochVersion, which
 * pick the file in the library folder whose name carries the highest number. libraryVersion and
 * dateFormat are public static mutable fields shared by all callers.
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
     * Written as the LibraryVersion element at the top of every exported document.
     */
    public static Integer libraryVersion = 5;
    /**
     * Formats each product type's latest measurement date, e.g. a date formats as a 14-digit
     * string running from year down to seconds.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public static void showExportDialog(JComponent ownerComponent) {
        final JPanel contentPane = new JPanel(new BorderLayout(10, 10));
        // The dialog starts on the product library folder and lets the user pick only a directory.
        final MgDialog dialog = new MgDialog(ownerComponent, I18n.i18n("ProductLibraryUtils.ExportDialog.Title", "Export product library to folder"), false, contentPane);
        final MgFileBrowseField browseField = new MgFileBrowseField();
        browseField.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        browseField.setFile(AdvantikConstants.PRODUCT_LIBRARY_DIR);
        final JOkCancel okCancel = new JOkCancel();
        final MgLabel label = new MgLabel(I18n.i18n("ProductLibraryUtils.ExportDialog.Label", "Select output folder"));
        MgCheckBox uploadCheckBox = new MgCheckBox(
                I18n.i18n("ProductLibraryUtils.ExportDialog.UploadLabel", "Upload to upgrade server"));
        // Upload is preselected, so a plain OK both writes the file and sends it.
        uploadCheckBox.setSelectedDefault(true);
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(uploadCheckBox, BorderLayout.NORTH);
        contentPane.add(label, BorderLayout.BEFORE_LINE_BEGINS);
        contentPane.add(browseField, BorderLayout.CENTER);
        contentPane.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the OK command exports. Cancel and OK alike close the dialog afterwards,
                // even if the export threw.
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
        // The name number is epoch milliseconds divided by 6000, so it changes once every six
        // seconds. For example, 1,200,000 ms gives productlib200.xml, and two exports within the
        // same six seconds target the same file.
        File outputFile = new File(outputFolder, "productlib"+ DateUtils.getCalendar().getTimeInMillis() / 100 / 60 + ".xml");
        try {
            // createNewFile returns false when the file already exists. The user must confirm
            // overwriting, and any answer but Yes cancels the export before any database work.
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
            // Any IO failure while creating or writing the file becomes a UserException with a
            // localised message. Failures from the upload step are not caught here.
            throw new UserException(I18n.i18n("ProductLibraryUtils.IOExceptionMessage", "Error writing to file!"));
        }
    }

    private static void upload(File file) {
        // The archive sits next to the XML file under the same name with .zip appended.
        File zipedDbFile = new File(file.getAbsolutePath() + ".zip");
        try {
            FileUtils.zip(file, zipedDbFile);
        } catch (IOException e) {
            // A zipping failure aborts the upload before either server is contacted.
            throw new RuntimeException(e);
        }
        UploadCarrierClient uploadClient = new UploadCarrierClient();
        // The same archive is posted to two destinations in turn. If the first post throws, the
        // second is never made.
        uploadClient.postProductLibrary(zipedDbFile);
        uploadClient.postProductLibraryToDevServer(zipedDbFile);
    }

    private static void writeDocumentToFile(File outputFile, Document document) throws IOException {
        try {
            // The stream is closed in the finally block whether writing succeeds or not.
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                XMLWriter xmlWriter = new XMLWriter(out, OutputFormat.createPrettyPrint());
                xmlWriter.write(document);
            } finally {
                out.close();
            }
        } catch (UnsupportedEncodingException ex) {
            //should not happen
            PrintWriter writer = new PrintWriter(outputFile);
            try {
                writer.print(document.asXML());
            } finally {
                writer.close();
            }
        }
    }

    private static Document createXmlDocument() {
        Session session = HibernateUtils.createSession();
        Document document;
        try {
            ProductTypeDAO productTypeDAO = ProductTypeDAO.getInstance(session);
            // All catalog products are grouped by product type once, up front, so the per-type
            // loops below look them up in the map instead of querying again.
            Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap = createProductTypeToCatalogProductMap(session);
            document = DocumentHelper.createDocument();
            Element library = document.addElement("ProductLibrary");
            library.addElement("LibraryVersion").addText(libraryVersion.toString());
            Element productsElement = library.addElement("Products");
            // Each exportable product type becomes one ProductType element carrying its own
            // catalog products and a ProductTypes list of the types that use it as a single
            // component.
            for (ProductType productType : productTypeDAO.findProductLibraryExportableProductTypes()) {
                Element productTypeElement = createElementForProductType(productType);
                productsElement.add(productTypeElement);

                createCatalogProductsElement(productTypeToCatalogProductsMap, productType, productTypeElement);
                createProductTypesElement(productTypeDAO, productTypeToCatalogProductsMap, productType, productTypeElement);
            }
        } finally {
            // The session closes only after the whole document is built, because building it reads
            // entity associations through this session.
            session.close();
        }
        return document;
    }

    @NotNull
    private static Map<ProductType, Set<CatalogProduct>> createProductTypeToCatalogProductMap(Session session) {
        Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap = new HashMap<>();
        // JOIN FETCH loads each product's type in the same query. Deleted catalog products are
        // included here and filtered out later when elements are written.
        List<CatalogProduct> catalogProducts = session.createQuery("SELECT cp FROM CatalogProduct cp JOIN FETCH cp.productType").list();
        for (CatalogProduct catalogProduct : catalogProducts) {
            // Grouping relies on ProductType equality and hashCode, so products whose types
            // compare equal share one set.
            Set<CatalogProduct> set = productTypeToCatalogProductsMap.get(catalogProduct.getProductType());
            if (set == null) {
                set = new HashSet<>();
                productTypeToCatalogProductsMap.put(catalogProduct.getProductType(), set);
            }
            set.add(catalogProduct);
        }
        return productTypeToCatalogProductsMap;
    }

    private static void createProductTypesElement(ProductTypeDAO productTypeDAO, Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap, ProductType productType, Element element) {
        Element productTypesElement = element.addElement("ProductTypes");
        // The two nulls are passed as the DAO's extra criteria. Deleted related types are skipped.
        for (ProductType relatedProductType : productTypeDAO.findBySingleComponent(productType, null, null)) {
            if (relatedProductType.isDeleted()) {
                continue;
            }
            Element relatedElement = createElementForProductType(relatedProductType);
            // The quantity is the amount of productType used as a component of the related type.
            // If the map has no entry, zero in productType's metric is written instead.
            Quantity quantity = relatedProductType.getComponentQuantitiesMap().get(productType);
            if (quantity == null) {
                quantity = new Quantity(BigDecimal.ZERO, productType.getMetric());
            }
            relatedElement.addAttribute("quantity", quantity.getAmount().toString());
            // Nested types also list their own non-deleted catalog products.
            createCatalogProductsElement(productTypeToCatalogProductsMap, relatedProductType, relatedElement);
            productTypesElement.add(relatedElement);
        }
    }

    private static void createCatalogProductsElement(Map<ProductType, Set<CatalogProduct>> productTypeToCatalogProductsMap, ProductType productType, Element element) {
        // The CatalogProducts element is always added, and stays empty when the type has no
        // products or only deleted ones.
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
     * Builds the category path from the level below the root down to the given category, joined
     * with semicolons. Newlines in names become %0a.
     */
    private static String recurseCategories(CatalogCategory category) {
        if (category == null) {
            return "";
        }
        Stack<String> stack = new Stack<String>();
        // Walks from the leaf up to the root, so the root ends on top of the stack.
        while(category != null) {
            stack.push(category.getName().replaceAll("\n", "%0a"));
            category = category.getParentCategory();
        }
        // Discards the root name. For example, Root > Drinks > Juice gives "Drinks;Juice", and a
        // category directly under the root gives "".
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

    public static Long getEpochVersion() {
        // Only .xml files whose names start with the localised library name are considered.
        // listFiles returns null if the folder cannot be read, and then the result stays null.
        File[] XMLFiles = AdvantikConstants.PRODUCT_LIBRARY_DIR.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml") && name.startsWith(ProductLibraryLocalisationProvider.getLocalisedName());
            }
        });
        Long epoch = null;
        if (XMLFiles != null) {
            for (File XMLFile : XMLFiles) {
                String tempFileName = XMLFile.getName();
                // The name must be the localised prefix, digits only and .xml. The largest number
                // wins, e.g. prefix12.xml and prefix40.xml give 40.
                Pattern patternToMatchAddressAndPost = Pattern.compile("^" + ProductLibraryLocalisationProvider.getLocalisedName() + "(\\d+)\\.xml$");
                Matcher matchAddressAndPost = patternToMatchAddressAndPost.matcher(tempFileName);
                if (matchAddressAndPost.matches()) {
                    Long tempFileEpoch = Long.parseLong(matchAddressAndPost.group(1));;
                    if (epoch == null || tempFileEpoch > epoch) {
                        epoch = tempFileEpoch;
                    }
                }
            }
        }
        return epoch;
    }

    public static File findXMLFile() {
        return findXMLFile(AdvantikConstants.PRODUCT_LIBRARY_DIR);
    }

    public static File findXMLFile(File dir) {
        // When no numbered file exists, getEpochVersion returns null and string concatenation puts
        // the text null into the name. That file does not exist, so parseXml reports it missing.
        return new File(dir, ProductLibraryLocalisationProvider.getLocalisedName() + getEpochVersion() + ".xml");
    }

    private static Element createElementForProductType(ProductType productType) {
        Element element = DocumentHelper.createElement("ProductType");
        element.addElement("name").addText(productType.getName());
        element.addElement("description").addText(productType.getDescription());
        element.addElement("code").addText(StringUtils.emptyIfNull(productType.getCode()));
        // Enum values are written by name, and the metric is written by its code.
        element.addElement("type").addText(productType.getType().name());
        element.addElement("inventoryKeepingMethod").addText(productType.getInventoryKeepingMethod().name());
        element.addElement("includedInInventoryRevision").addText(String.valueOf(productType.isIncludedInInventoryRevision()));
        element.addElement("isInventoryByWeighing").addText(String.valueOf(productType.isInventoryByWeighing()));
        element.addElement("metric").addText(productType.getMetric().getCode());
        // Tax is written as its percentage, or left empty when absent. The salesValue element
        // likewise gets an empty currency attribute and empty text when there is no sales value.
        element.addElement("inputTaxType").addText(productType.getInputTaxType() == null ? "" : productType.getInputTaxType().getPercentage().toString());
        Element e = element.addElement("barcode");
        if (productType.getBarcode() != null) {
            e.addText(productType.getBarcode());
        }
        element.addElement("salesValue").addAttribute("currency", productType.getSalesValue() == null ? "" : productType.getSalesValue().getCurrency().getCode())
                .addText(productType.getSalesValue() == null ? "" : productType.getSalesValue().getAmount().toString());
        element.addElement("selling").addText(String.valueOf(productType.isSelling()));
        element.addElement("purchasing").addText(String.valueOf(productType.isPurchasing()));
        element.addElement("density").addText(StringUtils.emptyIfNull(productType.getDensity()));
        element.addElement("packagingWeight").addText(StringUtils.emptyIfNull(productType.getPackagingWeight()));
        element.addElement("quantityDecimal").addText(String.valueOf(productType.isQuantityDecimal()));
        element.addElement("current").addText(String.valueOf(productType.isCurrent()));
        //find most recent measurement
        Date measurementDate = null;
        // Keeps the latest date. A measurement is skipped when the date held so far is the same or
        // later, e.g. dates 3, 7, 5 leave 7.
        for (Measurement measurement : productType.getMeasurements()) {
            if (measurementDate != null && measurementDate.compareTo(measurement.getDate()) >= 0) {
                continue;
            }
            measurementDate = measurement.getDate();
        }
        // The measurementDate element is always present, and is left empty when the type has no
        // measurements.
        Element dateElement = element.addElement("measurementDate");
        if (measurementDate != null) {
            dateElement.addText(dateFormat.format(measurementDate));
        }
        return element;
    }

    private static Element createCatalogProductElement(CatalogProduct catalogProduct) {
        Element element = DocumentHelper.createElement("CatalogProduct");
        element.addElement("name").addText(catalogProduct.getName());
        element.addElement("description").addText(catalogProduct.getDescription());
        element.addElement("code").addText(StringUtils.emptyIfNull(catalogProduct.getCode()));
        // Holds the category path from recurseCategories, e.g. "Drinks;Juice".
        element.addElement("parentCatalogCategory").addText(recurseCategories(catalogProduct.getParentCategory()));
        // Newlines in the internal name are encoded as %0a, the same way as in category names.
        element.addElement("internalName").addText(catalogProduct.getInternalName().replaceAll("\n", "%0a"));
        element.addElement("taxType").addText(catalogProduct.getTaxType() == null ? "" : catalogProduct.getTaxType().getPercentage().toString());
        element.addElement("mobileName").addText(catalogProduct.getMobileName());
        return element;
    }

    public static Document parseXml() {
        File xmlFile = findXMLFile();
        if (!xmlFile.exists()) {
            // The message is a fixed English text rather than an I18n lookup.
            throw new UserException("Can not find product library xml file. Please upgrade.");
        }
        try {
            InputStream in = new FileInputStream(xmlFile);
            try {
                SAXReader reader = new SAXReader();
                // do not resolve external entities from the library file
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                return reader.read(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LOG.error("Error opening product library xml", e);
            throw new UserException(I18n.i18n("ProductLibraryForm.LibraryFileSyntaxError", "Error opening library file"));
        }
    }

    public static SortedMap<ProductTypeTemplate, List<CatalogProductTemplate>> loadTemplateMap() {
        SortedMap<ProductTypeTemplate, List<CatalogProductTemplate>> templateMap = new TreeMap<>();
        Document document = parseXml();
        // Only top-level ProductType elements under Products are read. Nested related types are
        // reached through each template.
        List<Element> stockElements = document.selectNodes("/ProductLibrary/Products/ProductType");
        for (Element element : stockElements) {
            ProductTypeTemplate template = new ProductTypeTemplate(element);
            LOG.info("Read product type template: " + template.getName());
            // All catalog product templates collected from the parent template are shared by every
            // map entry this parent produces.
            List<CatalogProductTemplate> catalogProductTemplates = template.getAllCatalogProductTemplates();
            boolean added = false;
            // Each purchasing child is mapped to the parent's catalog product templates.
            for (ProductTypeTemplate childTemplate : template.getProductTypeTemplates()) {
                if (childTemplate.isPurchasing()) {
                    templateMap.put(childTemplate, catalogProductTemplates);
                    added = true;
                }
            }
            // The parent itself is added unless it is not purchasing and at least one purchasing
            // child was added. For example, a non-purchasing parent with two purchasing children
            // yields two entries, and one with none yields just the parent.
            if (!template.isPurchasing() && added) {
                continue;
            }
            // The TreeMap orders keys by ProductTypeTemplate's comparison, and a key that compares
            // equal to an existing one replaces its value.
            templateMap.put(template, catalogProductTemplates);
        }
        return templateMap;
    }

}
