/*
 * Imports DBF tables from a list of directories into Hibernate entities: parties, users, products
 * with their bills of material, payment methods, service points, sales intervals, a catalog,
 * work-log events, orders and invoices. doImport makes two passes over the directories. The first
 * fills in-memory maps keyed by DBF codes, with a later directory updating the object already held
 * for a code, then persists them and builds a catalog. The second imports work logs and orders one
 * directory at a time and saves them before moving on. One session field is shared, and
 * doMemoryMaintenance commits in batches and always leaves a transaction open.
 */
package si.quasara.blagajna.common.util.dbfimport;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.BankHelper;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.util.dbfimport.gui.DBFImportParts;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * One instance carries all state of a run in its fields; none of the maps is reset at the start of
 * doImport, so each instance is meant for one import.
 */
public class DBFImport {
	private static final Logger LOG = Logger.getLogger("DBFImport");
	
	/**
	 * Prefix of the fallback order key built in importOrders when a BPP row has an empty
	 * STEV_DOKUM.
	 */
	private final String orderKeyPrefix = "I-";
	/**
	 * Prefix of the Person code given to imported users; updateExistingUser strips exactly this
	 * many characters to get back the SIF_OSEBJA key of usersMap.
	 */
	private final String userCodePrefix = "U-";
	
	/**
	 * Directory being read, set by setCurrentDirAndYearPrefixer before each directory's imports in
	 * both passes; every import method resolves its DBF file names against it.
	 */
	private String currentDirPathString;
	/**
	 * Year string that prefixes invoice keys in importOrders. It keeps its value between calls,
	 * because the last directory derives its year from the previous one.
	 */
	private String currentYearPrefixer;
	
	// parties
	protected Map<String, Organization> partiesMap = new HashMap<String, Organization>();	
	
	// Products
	private Map<String, ProductType> productsMap = new HashMap<String, ProductType>();	
	
	/**
	 * Per BPA product code: [0] gross price from CENA1 as Money, [1] TaxType from DDV_SKUPIN, [2]
	 * CENA5 as an int category index. Filled for every BPA record, including substituted and
	 * POPUST rows that get no product, and read by importOrders and createCatalog.
	 */
	private Map<String, List<Object>> bpaBillingData = new HashMap<String, List<Object>>();	
	
	// Users
	private Map<String, User> usersMap = new HashMap<String, User>(); 
	
	// Paymant methods
	private Map<String, PaymentMethod> paymentMethodsMap = new HashMap<String, PaymentMethod>(); 

	// ServicePoints
	private Map<String, ServicePoint> servicePointsMap = new HashMap<String, ServicePoint>(); 
	
	// Orders and their eventHandlers	
	private Set<String> orderEventsSet = new HashSet<String>(); 	
	/**
	 * Orders of the directory being imported, keyed by "STEV_DOKUM:SIF_DNEVA", by the I- fallback
	 * key, or by "INTERNAL n" for consumption; emptied by makeOrdersAndOrderEventsPersistant after
	 * each directory.
	 */
	private Map<String, SalesOrder> ordersMap = new HashMap<String, SalesOrder>();
	/**
	 * Invoices keyed by year-prefixed invoice number such as "2009-152"; cleared together with
	 * ordersMap.
	 */
	private Map<String, Invoice> invoicesMap = new HashMap<String, Invoice>();
	/**
	 * Events collected by importWorkLogs for one directory, saved and cleared by
	 * makeWorkLogEventsPersistant.
	 */
	private List<WorkLogEvent> workLogEvents = new ArrayList<WorkLogEvent>();
	
	// Product library
	private Map<String, ProductType> productLibraryNadMap = new HashMap<String, ProductType>();
	/**
	 * Keyed by the toString of the one-element SVNLIB index key list, not by the bare ARTIKL
	 * value; createLibraryCatalog only iterates it and never looks up by key.
	 */
	private Map<String, ProductType> productLibraryLibMap = new HashMap<String, ProductType>();
	
	// Sales Intervals	
	private Map<String, SalesInterval> salesIntervals = new HashMap<String, SalesInterval>(); 
	
	// helper maps
	private Map<List<Object>, List<DBFRecord>> cbbMap = new HashMap <List<Object>, List<DBFRecord>>();
	/**
	 * Index maps filled through DBFImportUtils.getIndexMap: each key is a List of the named column
	 * values in the order given, so a lookup must build an ArrayList with the same values in the
	 * same order, for example [SIF_ART_P, SIF_MERICE] for bpaMap.
	 */
	private Map<List<Object>, List<DBFRecord>> cbaMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bpaMap = new HashMap <List<Object>, List<DBFRecord>>();
	/**
	 * The same BPT records are indexed three ways: by the full key with SIF_ART_D, by the BPA key
	 * alone and by the CBB key held in SIF_ART_D.
	 */
	private Map<List<Object>, List<DBFRecord>> bptMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bmeMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bptWithBpaKeyMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bptWithCbbKeyMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bpdMap = new HashMap <List<Object>, List<DBFRecord>>();
	
	/**
	 * BPA key to CBA key [SIFRA_ART], set when a BPA, a CBB and a CBA match by name; that BPA gets
	 * no product and its order lines use the CBA product.
	 */
	private Map<List<Object>, List<Object>> bpaSubstitutionMap = new HashMap <List<Object>, List<Object>>();
	/**
	 * CBA key to BPA key, set when a CBA with STEKLENIC 1.0 has a CBB used by exactly one BPT row
	 * of quantity 1.0; such a CBA gets no product of its own.
	 */
	private Map<List<Object>, List<Object>> cbaSubstitutionMap = new HashMap <List<Object>, List<Object>>();
	/**
	 * CBB key to replacement key: holds a BPA key from the single-BPT-row case or a CBA key from
	 * the name-matched case; a CBB listed here is not imported.
	 */
	private Map<List<Object>, List<Object>> cbbSubstitutionMap = new HashMap <List<Object>, List<Object>>();
	/**
	 * BPA keys imported as plain products with the kos metric instead of packages: single-row
	 * chain targets, BPAs with no BPT rows, and BPAs whose BPT rows name a CBB key missing from
	 * cbbMap.
	 */
	private List<List<Object>> bpasInChain = new  ArrayList<List<Object>>();
	/**
	 * CBB keys of CBAs with STEKLENIC 1.0 whose CBB appears in no BPT row; these CBBs are skipped
	 * when CBB products are imported.
	 */
	private List<List<Object>> cbbAndCbaChain = new ArrayList<List<Object>>();
	/**
	 * SIFRA_NAD to the CBA record of an unsubstituted CBA. A CBB is imported only with an entry
	 * here, and getProductTypeFromDBFRecord takes the CBB's unit from that record's ENOTA; with
	 * several CBAs per SIFRA_NAD the last one iterated stays.
	 */
	private Map<String, DBFRecord> CBBtoCBAMapping = new HashMap<String, DBFRecord>(); 
	/**
	 * CBA product code to the BPA key it was name-matched to, so createCatalog can give the CBA
	 * product that BPA's price, tax and category.
	 */
	private Map<String, List<Object>> CBAtoBPAMappingForCatalogCreation = new HashMap<String, List<Object>>();
	/**
	 * SIFRA_NAD to DODATEK_VR of a CBA with that SIFRA_NAD; getProductTypeFromDBFRecord reads
	 * chained BPA barcodes from it. The last CBA iterated for a SIFRA_NAD stays.
	 */
	private Map<String, String> cbbKeyToBarcode = new HashMap<String, String>();
	
	// Invoices	
	private Map<List<Object>, List<DBFRecord>> bpnMap = new HashMap <List<Object>, List<DBFRecord>>();	
	/**
	 * BPR and BPL index maps keyed by STEV_RACUN, refilled by importOrders for each directory and
	 * matched against the BPP groups.
	 */
	private Map<List<Object>, List<DBFRecord>> bprMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bplMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bppMapWithBpnKeyMap = new HashMap <List<Object>, List<DBFRecord>>();
	private Map<List<Object>, List<DBFRecord>> bppWithBprKeyMap = new HashMap <List<Object>, List<DBFRecord>>();

	// common 
	private Map<String, Metric> metricsMap = new HashMap<String, Metric>();	
	/**
	 * Shared by every helper and replaced by doMemoryMaintenance(true); code must read the field
	 * after that call instead of keeping its own reference.
	 */
	private Session session;
	private DBFImportStatus statusReporter;
	/**
	 * Looked up once by code at the start of doImport and handed out by getTaxTypeFromDDV_SKUPIN
	 * and getTaxTypeFromNADVRSTA.
	 */
	private TaxType taxType20;
	private TaxType taxType085;
	private TaxType taxType4;
	private TaxType taxType16;
	private TaxType taxType0;
	/**
	 * Created and saved by the first importServicePoints call that finds it null, then shared by
	 * every imported service point.
	 */
	private ServiceArea defaultServiceArea;
	/**
	 * Loaded into the session at the start; importPaymentMethods may rename it and store it for a
	 * cash method, and importOrders pays with it when an order has no known payment method.
	 */
	private PaymentMethod defaultPaymentMethod;
	
	// product library
	private Map<List<Object>, List<DBFRecord>> libMap;
	/**
	 * libMap, nadMap and vrsMap are set by importProductLibrary for each directory and read again
	 * by createLibraryCatalog, which therefore sees the last directory's SVNLIB, SVNNAD and SVNVRS
	 * data.
	 */
	private Map<List<Object>, List<DBFRecord>> nadMap;
	private Map<List<Object>, List<DBFRecord>> vrsMap;
	
	/**
	 * The reporter receives every progress and error message through reportToStatus.
	 */
	public DBFImport(DBFImportStatus statusReporter) {
		this.statusReporter = statusReporter;
	}
	
	/**
	 * Import all data from DBF files in the given directories, in the given order.
	 * If importParts is empty a complete import is done, otherwise only the listed parts are imported.
	 */
	public void doImport(List<String> allDirsArrayList, Catalog defaultCatalog, List<DBFImportParts> importParts) {
		// Created before the try block, so the metric, payment method and tax type lookups below
		// run without the finally clause that closes the session.
		session = HibernateUtils.createSession();
		MetricDAO metricDAO = MetricDAO.getInstance(session);
		// Metric names are stored lowercased to match the lowercased keys used by getMetricPiece.
		for (Metric m : metricDAO.findAll()) {
			metricsMap.put(m.getName().toLowerCase(), m);
		}
		// Re-attached to this session so importPaymentMethods can change and save it.
		defaultPaymentMethod = HibernateUtils.loadInSession(session, GlobalSettings.getInstance().getDefaultPaymentMethod());
		TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(session);
		// Tax types are fetched by code string; getTaxTypeFromDDV_SKUPIN and
		// getTaxTypeFromNADVRSTA only return these five fields.
		taxType20 = taxTypeDAO.findByCode("20");
		taxType085 = taxTypeDAO.findByCode("8.5");
		taxType16 = taxTypeDAO.findByCode("16");
		taxType4 = taxTypeDAO.findByCode("4");
		taxType0 = taxTypeDAO.findByCode("0");
		

		try {
			// The first transaction is opened here; after that doMemoryMaintenance commits and
			// opens every later one.
			session.beginTransaction();
			// Broadcasting stays off for the whole import, and the finally block turns it on again
			// on success and on failure.
			BroadcastingSystem.getInstance().setSendingEnabled(false);
			// import all parts
			boolean doCompleteImport = importParts.isEmpty();
						
			//first iteration
			// parties, users, products, ...	, *** NO INVOICES *** , *** NO ORDERS ***  			
			for (Iterator<String> iterator = allDirsArrayList.iterator(); iterator.hasNext();) {
				// hasNext is read after next(), so it is false only for the last directory, which
				// makes that directory's year the previous year plus one.
				setCurrentDirAndYearPrefixer(iterator.next(), iterator.hasNext());						
				reportToStatus("<b>YEAR: "+ currentDirPathString + "</b>");				
				if (doCompleteImport || importParts.contains(DBFImportParts.PARTIES)) {
					importParties(); 
				}
				if (doCompleteImport || importParts.contains(DBFImportParts.USERS)) {
					importUsers();
				}	
				if (doCompleteImport || importParts.contains(DBFImportParts.PRODUCTS)) {
					importProducts();
				}
				if (doCompleteImport || importParts.contains(DBFImportParts.PAYMENT_METHODS)) {
					importPaymentMethods();
				}
				// The product library is imported only when PRODUCT_LIBRARY is listed explicitly;
				// a complete import with an empty list skips it.
				if (importParts.contains(DBFImportParts.PRODUCT_LIBRARY)) {
					importProductLibrary();
				}				
				// Service points and sales intervals are read only in a complete import;
				// importOrders needs the intervals to timestamp invoices.
				if (doCompleteImport){
					importServicePoints();
					importSalesIntervals();
				}	
			}
			
			// Saving happens once after all directories are read, so an object updated by several
			// directories is written once. Parties, products, users and payment methods must be
			// persistent before the catalog and the orders of the second pass refer to them.
			makePartiesPersistant();
			makeProductsPersistant();
			makeUsersPersistant();
			makePaymentMethodsPersistant();
			makeServicePointsPersistant();
			makeSalesIntervalsPersistant();
			makeProductLibraryPersistant();
			
			// creating catalog
			if (importParts.contains(DBFImportParts.PRODUCT_LIBRARY)) {
				// With PRODUCT_LIBRARY the library catalog is built instead of the BPA-based
				// catalog from createCatalog.
				createLibraryCatalog(defaultCatalog);
			}
			else {
				createCatalog(defaultCatalog); 
			}
			
			// 2nd iteration
			// worklog, orders, ... 			*** ORDER AND INVOICES *** 
			for (Iterator<String> iterator = allDirsArrayList.iterator(); iterator.hasNext();) {
				setCurrentDirAndYearPrefixer(iterator.next(), iterator.hasNext());
				reportToStatus("<b>2nd iteration YEAR: "+ currentDirPathString + "</b>");
				// Work logs and orders are read and saved one directory at a time, so ordersMap
				// only ever holds one directory's orders. The order matters: events are saved
				// before orders, and closeAllOrders must run before
				// makeOrdersAndOrderEventsPersistant saves the orders.
				if (doCompleteImport) {
					importWorkLogs();
					importOrders(); 
					makeWorkLogEventsPersistant();
					closeAllOrders();
					makeOrdersAndOrderEventsPersistant();
				}						
			}				
			// Recreating the session detaches everything loaded before, so productsMap and
			// usersMap are passed to DBFImportUtils.associateCollectionWithSession with the new
			// session before the two clear methods save their entries.
			doMemoryMaintenance(true);
			DBFImportUtils.associateCollectionWithSession(session, productsMap);
			DBFImportUtils.associateCollectionWithSession(session, usersMap);
			// Entity codes served only as import keys; they are nulled once every update method
			// that compares by them has finished.
			clearProductCodes();
			clearUsersCodes();
			// Commits the saves made by clearProductCodes and clearUsersCodes.
			doMemoryMaintenance();
			
			reportToStatus("<font size=\"4\"><b>IMPORT WAS DONE SUCCESSFULLY!</b></font>");
			
		} catch (HibernateException he) {
			LOG.info(he.getMessage());
			// Rethrown as a new HibernateException built from the message alone, after logging it.
			throw new HibernateException(he.getMessage());
		} catch (DBFException e) {
			// A DBFException whose message starts with the FileNotFoundException class name
			// becomes a UserException for the caller; any other DBFException becomes an
			// IllegalStateException.
			if (e.getMessage().startsWith("java.io.FileNotFoundException")) {
				LOG.info(e.getMessage());  
				throw new UserException(e.getMessage());
			}
			else {
				LOG.info(e.getMessage());
				throw new IllegalStateException(e.getMessage());
			}
			
		} finally {
			// Runs on success and on failure. Batches already committed by doMemoryMaintenance
			// stay in the database when a later step throws.
			if (session != null) {
				session.close();
			}
			BroadcastingSystem.getInstance().setSendingEnabled(true);
		}
	}

	/**
	 * Sets the directory to read and the year used in invoice keys. A directory that is not last
	 * must end in four digits: "data/2009" gives "2009". The last directory gets the previous year
	 * plus one, so after "2009" it gets "2010", or the current calendar year when no year is set
	 * yet. The value persists in the field between calls.
	 */
	private void setCurrentDirAndYearPrefixer(String currentDir, boolean hasNextDir) {
		currentDirPathString = currentDir;		
		if (hasNextDir) {
			// A path shorter than four characters throws StringIndexOutOfBoundsException, and a
			// later parseInt needs these four characters to be digits.
			currentYearPrefixer = currentDirPathString.substring(currentDirPathString.length()-4, currentDirPathString.length());
		}
		else {
			// this is last or only folder, so increment current year prefixer
			if (currentYearPrefixer != null) {
				// With a single directory the first pass sets the calendar year, and the second
				// pass finds that year set and uses it plus one.
				currentYearPrefixer = Integer.toString(Integer.parseInt(currentYearPrefixer) + 1);
			}
			else {
				currentYearPrefixer = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
			}
		}		
	}
	
	/**
	 * Reads SVNLIB, SVNNAD and SVNVRS of the current directory into the shared index maps. It
	 * builds one product for each selected SVNNAD entry and one for each SVNLIB entry, the latter
	 * containing the former through its bill of material when possible. Nothing is saved here;
	 * makeProductLibraryPersistant saves both maps.
	 */
	private void importProductLibrary() throws DBFException {		
		libMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "SVNLIB.DBF"), false), new String[] {"ARTIKL"});
		nadMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "SVNNAD.DBF"), false), new String[] {"SIFRA"});	
		vrsMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "SVNVRS.DBF"), false), new String[] {"SIFRA"});
		
		Set<String> sifNadSetForImport =  new HashSet<String>();
		
		HashMap<String, Metric> metricForSifraNad = new HashMap<String, Metric>();
		
		// Only the first record of each ARTIKL group is used. A SIFRA_NAD is selected when any
		// SVNLIB row naming it has SAMO_STETJ false and a nonzero DEJANSKO; the unit of the last
		// such row wins.
		for (List<DBFRecord> libRecords : libMap.values()) {

			DBFRecord libRecord = libRecords.get(0);

			String sifNad = libRecord.getAttribute("SIFRA_NAD").toString();
			String metricName = libRecord.getAttribute("ENOTA").toString();

			// SAMO_STETJ must be a non-null Boolean, or the unboxing throws NullPointerException.
			if (!(Boolean)libRecord.getAttribute("SAMO_STETJ")) {				
				if (!DBFImportUtils.DBFNumericToBigDecimal(libRecord.getAttribute("DEJANSKO") ).equals(new BigDecimal(0)) ) {
					sifNadSetForImport.add(sifNad);
					metricForSifraNad.put(sifNad, getMetricPiece(metricName));
				}
			}			
		}					

		// Each selected SVNNAD key yields one product that keeps its own stock
		// (INVENTORY_BY_PRODUCT_TYPE); unselected SVNNAD records are ignored.
		for (Map.Entry nadEntry : nadMap.entrySet()) {
			String nadKey = ((List<String>) nadEntry.getKey()).get(0).toString();
			if (sifNadSetForImport.contains(nadKey)) {
				DBFRecord row = ((List<DBFRecord>)nadEntry.getValue()).get(0);
				String name = row.getAttribute("NADARTIKL").toString();
				LOG.info("Importing ["+ nadEntry.getKey().toString() + "] "+ name + " ...");
				if (name.length() == 0) {
					name = "Brez imena";
				}
				

				// Name pipeline: removeVolumeFromProductName, lowercase, title case, then a
				// decimal point between digits becomes a comma, so "1.5" turns into "1,5".
				ProductType productType = new ProductType(ProductTypeType.PRODUCT, false, "",
						StringUtils.toTitleCase(DBFImportUtils.removeVolumeFromProductName(name).toLowerCase()).replaceAll("([0-9]+)\\.([0-9]+)","$1,$2"), "", 
						metricForSifraNad.get(nadKey)); 					
				productType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);		
				
				productLibraryNadMap.put(nadKey, productType);
			}

		}

		// Every SVNLIB record becomes a product whether or not its SIFRA_NAD was selected; the
		// selection only decides whether it contains an SVNNAD product.
		for (Map.Entry libEntry : libMap.entrySet()) {
			DBFRecord row = ((List<DBFRecord>)libEntry.getValue()).get(0);
			String sifNad = row.getAttribute("SIFRA_NAD").toString();
			Metric metric4name = getMetricPiece(row.getAttribute("ENOTA").toString());
			Metric metric = getMetricPiece("kos");

			
			// The name is the title-cased ARTIKL with decimal commas plus the code of the ENOTA
			// metric, so ARTIKL "ABC 0.7" with a metric coded "l" yields "Abc 0,7 l".
			ProductType product = new ProductType(ProductTypeType.PRODUCT, true, "",
					StringUtils.toTitleCase((row.getAttribute("ARTIKL").toString().toLowerCase())).replaceAll("([0-9]+)\\.([0-9]+)","$1,$2") + 
					" " + metric4name.getCode(), 
					"", DBFImportUtils.getBarcodeFromString(row.getAttribute("BAR_CODE").toString())); 									

			// The description holds the bare ARTIKL key, and createLibraryCatalog rebuilds the
			// SVNLIB lookup key from it, so it must stay unchanged until then.
			product.setDescription(((List<String>) libEntry.getKey()).get(0).toString());
			product.setInputTaxType(getTaxTypeFromNADVRSTA(row.getAttribute("NADVRSTA").toString()));
			product.setPurchasing(true);
			// Weighed inventory is the inverse of SAMO_STETJ.
			product.setInventoryByWeighing(!((Boolean)row.getAttribute("SAMO_STETJ")));

			if (sifNadSetForImport.contains(sifNad)) {
				ProductType pt = productLibraryNadMap.get(sifNad);
				if (pt == null) {
					// A selected SIFRA_NAD with no SVNNAD product is only printed, and this
					// product then gets no main bill of material at all.
					System.out.println("sifNad = " +sifNad);
				}
				else {
					BillOfMaterial billOfMaterial = 
							product.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);
					// STEKLENIC is the quantity of the SVNNAD product per unit of this one; for
					// weighed items GOSTOTA also becomes the density of the contained product.
					billOfMaterial.addLine(pt, DBFImportUtils.DBFNumericToBigDecimal(row.getAttribute("STEKLENIC")) );
					if (product.isInventoryByWeighing()) {
						pt.setDensity(DBFImportUtils.DBFNumericToBigDecimal(row.getAttribute("GOSTOTA")));
					}	
				}
			}
			else {
				product.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);		
			}
			
			// Library products always use the kos metric; ENOTA only appears in the name.
			product.setMetric(metric);
			if (product.isInventoryByWeighing()) {
				product.setDensity(DBFImportUtils.DBFNumericToBigDecimal(row.getAttribute("GOSTOTA")));
				// DEJANSKO is rounded to a whole number, half up, so 412.5 becomes 413.
				product.setPackagingWeight(DBFImportUtils.DBFNumericToBigDecimal(row.getAttribute("DEJANSKO")).
						setScale(0, RoundingMode.HALF_UP));			
			}

			// The key is the List.toString of the SVNLIB key, for example "[ABC]".
			productLibraryLibMap.put(libEntry.getKey().toString(), product);
		}

	}

	/**
	 * Turns the current directory's BPP lines, grouped by STEV_RACUN, into orders, invoices,
	 * payments and order lines. A group with a BPR record becomes an invoice on a sale order
	 * shared by document and day; a group without one becomes its own consumption order. Users,
	 * parties, products, payment methods and sales intervals come from the maps built earlier; a
	 * failed lookup is reported and only that field or line is skipped.
	 */
	private void importOrders() throws DBFException {		
		reportToStatus("Importing orders ... ");
		bplMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "BPL.DBF"), false), new String[] { "STEV_RACUN" });
		bprMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "BPR.DBF"), false), new String[] { "STEV_RACUN" });
		List<DBFRecord> bppRecords = DBFImportUtils.getRecords(new File(currentDirPathString, "BPP.DBF"), false);
		bppWithBprKeyMap = DBFImportUtils.getIndexMap(bppRecords, new String[] { "STEV_RACUN" });
		// Consumption numbering restarts on each call; ordersMap is emptied after every directory,
		// so "INTERNAL n" keys never collide.
		int internalOrderSequence = 0;
		for (List<Object> bprKeyFromBpp : bppWithBprKeyMap.keySet()) {
			// Per-group state: order and invoice are set by the group's first processed row and
			// reused by its later rows; the default-payment fields are read after the row loop.
			Invoice invoice = null;
			SalesOrder order = null;
			User defaultPaymentUser = null;
			boolean defaultPaymentPending = false;
			for (DBFRecord bppRecord: bppWithBprKeyMap.get(bprKeyFromBpp)) {
												
				boolean isInternalOrder = false;
				// Rows with SIF_ART_P "2" are skipped; if every row of a group is skipped, order
				// stays null and the group creates nothing.
				if (bppRecord.getAttribute("SIF_ART_P").equals("2")) {
					continue;
				}
				// With year "2009" and STEV_RACUN "152" the key is "2009-152".
				String invoiceKey = this.currentYearPrefixer + "-" + bppRecord.getAttribute("STEV_RACUN").toString();	
				if (order == null) {
					DBFRecord bprRecord = null;
					// A BPP group with no BPR record is consumption and gets one internal order
					// for the whole group.
					try {
						// bprMap.get returns null for a group with no BPR record, and the
						// NullPointerException from get(0) selects the consumption branch.
						bprRecord = bprMap.get(bprKeyFromBpp).get(0);
					}
					catch (NullPointerException ex) {
						// we have consumption (no sale), so create internal order
						order = new SalesOrder(SalesOrderType.CONSUMPTION);
						// Pre-increment, so the first consumption key is "INTERNAL 1".
						ordersMap.put("INTERNAL " + ++internalOrderSequence, order);
						isInternalOrder = true;
					}
					if (!isInternalOrder) {
						String stevDokum = bppRecord.getAttribute("STEV_DOKUM").toString(); 
						String sifDneva  = bppRecord.getAttribute("SIF_DNEVA").toString(); 
						// STEV_DOKUM "D7" with SIF_DNEVA "31" gives "D7:31"; an empty STEV_DOKUM
						// gives "I-2009-152:31". Groups with the same document and day share one
						// order and each issues its own invoice on it.
						final String orderKey = (stevDokum.length() == 0) ? orderKeyPrefix + invoiceKey + ":" + sifDneva 
								: stevDokum + ":" + sifDneva;
						PaymentMethod paymentMethod = null;
						Money moneyPaid = null;
						User userOnIvoice = null;
						// paymentMethod and moneyPaid are set only when the order is created here;
						// for an order already in the map they stay null, so its invoice takes the
						// default-payment path.
						if (!ordersMap.containsKey(orderKey)){
							order = new SalesOrder(SalesOrderType.SALE);
							String sifOsebja = (String) bprRecord.getAttribute("SIF_OSEBJA");
							try {
								// An unknown SIF_OSEBJA gives a null user, the
								// NullPointerException from getParty is reported, and the order
								// has no sales agent while userOnIvoice stays null for the
								// payment.
								userOnIvoice = usersMap.get(sifOsebja);
								order.setSalesAgent(PartySummary.create(userOnIvoice.getParty()));									
							} catch ( NullPointerException ex) {
								reportToStatus("We have some user(SIF_OSEBJA = " + sifOsebja
										+ ") on invoice(STEV_RAC = " + invoiceKey + ") who does not exist in users map!");									
							}
							if (bplMap.containsKey(bprKeyFromBpp)) {
								DBFRecord bplRecord = bplMap.get(bprKeyFromBpp).get(0);									
								String sifStrank = (String) bplRecord.getAttribute("SIF_STRANK");										
								try {
									// An unknown SIF_STRANK is reported when a
									// NullPointerException reaches this catch; the order then has
									// no purchaser.
									order.setPurchaser(PartySummary.create(partiesMap.get(sifStrank)));
								} catch ( NullPointerException ex) {
									reportToStatus("We have some party(SIF_STRANK = " + sifStrank
											+ ") on invoice(STEV_RAC = " + invoiceKey
											+ ") who does not exist in parties map!");	
								}
								// A SIF_PLAC not in paymentMethodsMap leaves paymentMethod null,
								// which also leads to the default payment.
								paymentMethod = paymentMethodsMap.get(bplRecord.getAttribute("SIF_PLAC"));
								moneyPaid = new Money(DBFImportUtils.DBFNumericToBigDecimal(bplRecord.getAttribute("ZNESEK")));																					
							}								
							ordersMap.put(orderKey, order);								
						}
						else {								
							order = ordersMap.get(orderKey);
						}
						// create invoice
						try {
							// getInvoiceTimestamp throws NullPointerException for a day with no
							// imported sales interval and StringIndexOutOfBoundsException for a
							// TEKST shorter than five characters. Both are reported and leave
							// invoice null, so the group records no invoice, payment or
							// cancellation, though its lines are still added to the order.
							Date invoiceTimestamp = getInvoiceTimestamp(bprRecord);
							
							// The invoice number is parsed from STEV_RACUN alone, without the year
							// prefix used in invoiceKey.
							DocumentNumber invoiceNumber = DocumentNumber.parse(bprRecord.getAttribute("STEV_RACUN").toString());
							invoice = order.issueInvoice(
									invoiceTimestamp, 
									invoiceNumber,
									null, 0, null, "", false);	
						} catch (StringIndexOutOfBoundsException e ) {
							reportToStatus("INVALID TIME : " + bprRecord.getAttribute("TEKST")
									+ " on BPR:TEKST " + "(" + invoiceKey + ")");
						} catch (NullPointerException e ) {
							reportToStatus("We have some non existing SIF_DNEVA(" +   
									 bprRecord.getAttribute("SIF_DNEVA") + ") on BPR(" + 
									invoiceKey + ")");
						}						
						// The steps below run only when the invoice was issued.
						if (invoice != null) {
						invoicesMap.put(invoiceKey, invoice);
						// set the user from the invoice record
						String userOnBpr = (String) bprRecord.getAttribute("SIF_OSEBJA");
						// usersMap.get returns null for an unknown SIF_OSEBJA; the catch reports
						// it only when setUser throws.
						try {
							invoice.setUser(usersMap.get(userOnBpr));									
						} catch ( NullPointerException ex) {
							reportToStatus("We have some user(SIF_OSEBJA = " + bprRecord.getAttribute("SIF_OSEBJA")
									+ ") on invoice(STEV_RACUN = " + bprRecord.getAttribute("STEV_RACUN")
									+ ") who does not exist in users map!");
						}							
						orderEventsSet.add(invoiceKey);
						// TIP_DOKUM "S" cancels the invoice, and no payment is recorded for it.
						if (bprRecord.getAttribute("TIP_DOKUM").equals("S")) {
							invoice.cancel();
						}
						else {
							Payment payment; 
							if ( paymentMethod != null) {
								// The BPL ZNESEK amount is passed in both amount positions.
								payment = new AcceptedPayment(
										order, 
										userOnIvoice, 
										invoice, 
										paymentMethod, 
										moneyPaid, 
										null, 
										moneyPaid , 
										Workstation.currentWorkstation());	
								order.replacePayment(null, payment, null);
							}
							else {
								// The lines of the current BPP group are appended further below,
								// so this payment is created after them, from the order total.
								defaultPaymentUser = userOnIvoice;
								defaultPaymentPending = true;
							}							
						}							
						}
					}							
				}

				// The code is derived from the BPP row by the same helper that gave BPA products
				// their codes, so it matches keys in productsMap and bpaBillingData.
				String productKey = DBFImportUtils.getProductCodeFromRecord(DBFProductTables.BPA, bppRecord);
				ProductType productOnOrderLine = productsMap.get(productKey);
				List<Object> bpaKey = new ArrayList<Object>();
				bpaKey.add(bppRecord.getAttribute("SIF_ART_P"));
				bpaKey.add(bppRecord.getAttribute("SIF_MERICE"));

				// A BPA merged into a CBA by name has no product of its own; the substitution
				// gives the CBA key, whose first CBA record yields the CBA code in productsMap.
				if (productOnOrderLine == null && bpaSubstitutionMap.containsKey(bpaKey)) {
					productOnOrderLine = productsMap.get(DBFImportUtils.getProductCodeFromRecord(DBFProductTables.CBA, 
							cbaMap.get(bpaSubstitutionMap.get(bpaKey)).get(0)));
				}
				if (productOnOrderLine != null) {
					// Quantity comes from KOLICINA, price from CENA, and the tax from the billing
					// data stored under the BPA code; that entry exists for every BPA record
					// importProducts read, substituted ones included, and must exist for
					// productKey.
					OrderLine orderline = new OrderLine(
							productOnOrderLine, 
							DBFImportUtils.DBFNumericToBigDecimal(bppRecord.getAttribute("KOLICINA")), 
							new Money(DBFImportUtils.DBFNumericToBigDecimal(bppRecord.getAttribute("CENA"))), 
							(TaxType) bpaBillingData.get(productKey).get(1)
					);
					order.getOrderLines().add(orderline);
				}
				else {
					reportToStatus("We have some order line with no existing product(SIF_ART_P = "
							+ bppRecord.getAttribute("SIF_ART_P") + ", SIF_MERICE = " + bppRecord.getAttribute("SIF_MERICE")
							+ ")",
							true);
				}					
			}						
			// Runs after the row loop, so the order's net total already includes this group's
			// lines.
			if (defaultPaymentPending) {
				Money sumOnInvoice = order.getNetTotalWithoutDiscount();
				Payment payment = new AcceptedPayment(
						order, 
						defaultPaymentUser, 
						invoice, 
						defaultPaymentMethod, 
						sumOnInvoice, 
						null, 
						sumOnInvoice, 
						Workstation.currentWorkstation());
				order.replacePayment(null, payment, null);
			}
		}
	}

	/**
	 * Finds the SIF_DNEVA sales interval and takes the last five characters of TEKST as the time.
	 * That time is combined with the interval's start date; if the result lies outside the
	 * interval, the end date is used instead, which covers a day running past midnight. For an
	 * interval from 1 March 18:00 to 2 March 02:00 and time "01:10", 1 March 01:10 is outside, so
	 * 2 March 01:10 is returned.
	 */
	private Date getInvoiceTimestamp(DBFRecord bprRecord) {
		DateTimeInterval saleInterval;
		saleInterval = salesIntervals.get(bprRecord.getAttribute("SIF_DNEVA")).getDateInterval();
		String tekstAndTime = (String) bprRecord.getAttribute("TEKST");
		String time = tekstAndTime.substring(tekstAndTime.length() - 5);
		Date invoiceCreationDate = DBFImportUtils.getDateFromDateAndTimeStringInDBF(saleInterval.getFromDate(),time);
		if (!saleInterval.contains(invoiceCreationDate)) {
			invoiceCreationDate = DBFImportUtils.getDateFromDateAndTimeStringInDBF(saleInterval.getToDate(),time);
		}
		return invoiceCreationDate;
	}

	/**
	 * Opens and closes every order of the directory, sales and consumption alike, before
	 * makeOrdersAndOrderEventsPersistant saves them.
	 */
	private void closeAllOrders() {
		for (String key : ordersMap.keySet()) {
			Order order = ordersMap.get(key);
			order.open();
			order.close();
		}
	}

	/**
	 * Reads BPD of the current directory into salesIntervals keyed by SIF_DNEVA; a later directory
	 * with the same key replaces the interval, and makeSalesIntervalsPersistant saves them after
	 * the first pass.
	 */
	private void importSalesIntervals() throws DBFException {
		reportToStatus("Importing sales intervals ... ");
		
		bpdMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "BPD.DBF"),false), 
				new String[] {"SIF_DNEVA"});
		for (List<Object> bpdKey: bpdMap.keySet()) {			
			DBFRecord record = bpdMap.get(bpdKey).get(0);
			Date beginDate = (Date) record.getAttribute("DATUM_PRIJ");
			String beginTime = (String) record.getAttribute("CAS_PRIJAV");
			Date endDate = (Date) record.getAttribute("DATUM_ODJA");
			String endTime = (String) record.getAttribute("CAS_ODJAV");			
			// Only days with an end date and a non-blank end time become intervals; invoices on
			// other days hit the missing-interval case in getInvoiceTimestamp.
			if (endDate != null && !endDate.equals("") && endTime != null && endTime.trim().length() != 0) {				
				SalesInterval salesInterval = new SalesInterval(Party.currentOrganizationUnit(), 
						new DateTimeInterval(
								DBFImportUtils.getDateFromDateAndTimeStringInDBF(beginDate, beginTime), 
								DBFImportUtils.getDateFromDateAndTimeStringInDBF(endDate, endTime)),
						User.currentUser(),
						User.currentUser());
				salesIntervals.put((String)record.getAttribute("SIF_DNEVA"), salesInterval);	
			}
		}
	}

	/**
	 * Reads BST of the current directory into Organizations with a Customer role, phone numbers, a
	 * bank account and an address. A code already in partiesMap updates the held object instead of
	 * adding a second one.
	 */
	private void importParties() throws DBFException {
		reportToStatus("Importing parties ... ");
		List<DBFRecord> recordList = DBFImportUtils.getRecords(new File(currentDirPathString, "BST.DBF"));
		
		BankHelper bankHelper = new BankHelper();
		for (DBFRecord record: recordList) {			
			String organizationName = ((String) record.getAttribute("NAZIV_STRA")).trim();
			// Names of 29 or more characters are cut at index 29, both halves trimmed and joined
			// with one space, so the character at 29 always starts a new word.
			if (organizationName.length() >= 29) {
				String organizationNamePart1 = organizationName.substring(0, 29).trim();
				String organizationNamePart2 = organizationName.substring(29).trim();
				organizationName = organizationNamePart1 + " " + organizationNamePart2;
			}
			Organization organization = new Organization("", 
					organizationName.length() == 0 ? "empty name" : StringUtils.toTitleCase(organizationName.toLowerCase()), 
					"");			
			String vatNumber = (String) record.getAttribute("KARTICA1");
			organization.setVatNumber(vatNumber);			
			// vat liable! yes if 15 char is D
			String kartica2 = (String) record.getAttribute("KARTICA2");			
			// The 15th character of KARTICA2 (index 14) decides VAT liability; shorter or null
			// values mean NO.
			if (kartica2 != null && kartica2.length() >= 15 && kartica2.charAt(14) == 'D') {
				organization.setVatLiableType(VatLiableType.YES);
			}
			else {
				organization.setVatLiableType(VatLiableType.NO);
			}	
			// phone1
			String tel1 = (String) record.getAttribute("TEL1");
			if(tel1 != null && ! tel1.isEmpty()) {
				organization.getPhoneNumbers().add(new PhoneNumber(tel1));
			}
			// phone2
			String tel2 = (String) record.getAttribute("TEL2");
			if(tel2 != null && ! tel2.isEmpty()) {
				organization.getPhoneNumbers().add(new PhoneNumber(tel2));
			}
			// fax 
			String fax1 = (String) record.getAttribute("FAX");
			if(fax1 != null && ! fax1.isEmpty()) {
				organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.FAX, fax1));
			}					
			// tr
			String tr = (String) record.getAttribute("ZIRO_RACUN");
			if (tr != null && ! tr.isEmpty()) {
				// A bank account is added only when BankHelper recognises a bank from the account
				// string; otherwise the account string is dropped.
				Bank bank = bankHelper.tryGuessBank(tr);
				if (bank != null) {
					organization.addBankAccount(new BankAccount(bank, tr));
				}
			}			
			// code
			String code = (String) record.getAttribute("SIF_STRANK");
			organization.setCode(code);				
			// customer	
			Boolean allowedDebt = (Boolean) record.getAttribute("LMOZEN_DOL"); 
			organization.addRole(new Customer(organization));
			// LMOZEN_DOL true gives a null debt limit, anything else a zero limit;
			// updateExistingParty compares the two cases null-aware.
			organization.getCustomer().setMaxDebtAllowed((allowedDebt != null && allowedDebt) ? null : new Money(new BigDecimal(0)));
			// geographic address
			String address = ((String)record.getAttribute("NASLOV")).trim();
			// The VAT number is passed along with the address and POSTA, and a null result adds no
			// address.
			GeographicAddress gAddress = GeographicAddress.getGeographicAddress(address, vatNumber, (String) record.getAttribute("POSTA"));
			if (gAddress != null) {
				organization.getGeographicAddresses().add(gAddress);
			}
			// Deleted DBF rows are still imported, only flagged; makePartiesPersistant saves and
			// then deletes them.
			if (record.isDeleted()) {
				organization.setDeleted(true);
			}
			// The first directory's object for a code stays in the map for the whole run.
			if( ! updateExistingParty(organization)) {
				partiesMap.put(organization.getCode(), organization);
			}				 
		}
	}
	
	/**
	 * Merges a party read from a later directory into the one held for its code, so one
	 * Organization per code is saved. Fields are copied only when a compared field differs. Bank
	 * accounts go into a new list, while phone numbers, electronic and geographic addresses are
	 * cleared and refilled in the existing collections. Returns true whenever the code exists,
	 * changed or not, so the caller adds only new codes.
	 */
	private boolean updateExistingParty(Organization organization) { 
		Organization existingOrganization = partiesMap.get(organization.getCode());
		if (existingOrganization != null) {
			if (! existingOrganization.getGeographicAddresses().equals(organization.getGeographicAddresses()) ||
				! existingOrganization.getElectronicAddresses().equals(organization.getElectronicAddresses()) ||
				! existingOrganization.getPhoneNumbers().equals(organization.getPhoneNumbers()) ||
				! existingOrganization.getName().	equals(organization.getName()) ||	
				! (existingOrganization.getCustomer().getMaxDebtAllowed() == null ? organization.getCustomer().getMaxDebtAllowed() == null : existingOrganization.getCustomer().getMaxDebtAllowed().equals(organization.getCustomer().getMaxDebtAllowed())) ||
				! existingOrganization.getBankAccounts().equals(organization.getBankAccounts()) ||
				! existingOrganization.isVatLiable() == organization.isVatLiable() ||
				  existingOrganization.isDeleted() != organization.isDeleted() ) {										
				existingOrganization.setName(organization.getName());							
				existingOrganization.getCustomer().setMaxDebtAllowed(organization.getCustomer().getMaxDebtAllowed());
				existingOrganization.setVatLiableType(organization.getVatLiableType());
				existingOrganization.setBankAccounts(new ArrayList<BankAccount>(organization.getBankAccounts()));
				existingOrganization.getPhoneNumbers().clear();
				existingOrganization.getPhoneNumbers().addAll(organization.getPhoneNumbers());
				existingOrganization.getElectronicAddresses().clear();
				existingOrganization.getElectronicAddresses().addAll(organization.getElectronicAddresses());
				existingOrganization.getGeographicAddresses().clear();
				existingOrganization.getGeographicAddresses().addAll(organization.getGeographicAddresses());							
				existingOrganization.setDeleted(organization.isDeleted());
			}			
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads BNP of the current directory into paymentMethodsMap keyed by SIF_PLAC, reusing the
	 * default method for cash paid at once without party recording.
	 */
	private void importPaymentMethods() throws DBFException {
		reportToStatus("Importing payment methods ... ");
		List<DBFRecord> recordList = DBFImportUtils.getRecords(new File(currentDirPathString, "BNP.DBF"));
		for (DBFRecord record: recordList) {
			String paymentMethodKey = (String) record.getAttribute("SIF_PLAC");		
			String name = StringUtils.toTitleCase(((String) record.getAttribute("OPIS")).toLowerCase());
			if (name == null || name.length() == 0) {
				name = "Brez imena " + paymentMethodKey;
			}			
			PaymentMethod method;			
			// VPIS_STRAN and TAKOJSNJE_ are "D" for yes after trimming; any other value counts as
			// no.
			Boolean isPartyRecorded =  ((String) record.getAttribute("VPIS_STRAN")).trim().equals("D");
			Boolean withoutDelay =  ((String) record.getAttribute("TAKOJSNJE_")).trim().equals("D");
			// immediate cash payment without party recording is mapped to the default payment method
			if (!isPartyRecorded && withoutDelay && name.toLowerCase().startsWith("gotovina")) {
				// The shared default method is renamed after the DBF record, so its name and
				// description change in the database when makePaymentMethodsPersistant saves it.
				method = defaultPaymentMethod;
				method.setName(name);
				method.setDescription(name);
			}
			else {				
				// Ordinary methods use SIF_PLAC as code and the title-cased OPIS as both name and
				// description.
				method = new PaymentMethod(paymentMethodKey, name, name,isPartyRecorded, null, true, false);		
			}
			// Deleted rows stay in the map with the flag; makePaymentMethodsPersistant saves and
			// then deletes them.
			method.setDeleted(record.isDeleted());
			if( ! updateExistingPaymentMethod(method)) {
				paymentMethodsMap.put(paymentMethodKey, method);
			}
		}
	}
	
	/**
	 * Looks up by the method's own code; returns true whenever a method with that code is already
	 * held, after copying name, description, party recording and deleted flag if any compared
	 * field differs.
	 */
	private boolean updateExistingPaymentMethod(PaymentMethod method) {
		PaymentMethod existingPaymentMethod = paymentMethodsMap.get(method.getCode()); 
		if (existingPaymentMethod != null) {
			if (! existingPaymentMethod.getName().equals(method.getName()) ||
					existingPaymentMethod.isPartyRecorded() != method.isPartyRecorded() ||
					existingPaymentMethod.isDeleted() != method.isDeleted() ) {
					existingPaymentMethod.setName(method.getName());
					existingPaymentMethod.setDescription(method.getDescription());
					existingPaymentMethod.setPartyRecorded(method.isPartyRecorded());
					existingPaymentMethod.setDeleted(method.isDeleted());
				}
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds products from CBB, CBA and BPA of the current directory. It first resolves how CBA,
	 * CBB and BPA entries refer to one another through BPT, filling the substitution and chain
	 * structures. Then CBB products, CBA packages of CBB products and BPA products or packages are
	 * created in that order, since packages look up their components in productsMap by code.
	 * Finally it stores billing data for every BPA record.
	 */
	private void importProducts() throws DBFException {
		reportToStatus("Importing products ... ");
						
		// CBA		
		cbaMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "CBA.DBF")),
				new String[] {"SIFRA_ART"});
		
		//CBB
		cbbMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "CBB.DBF")),
				new String[] {"SIFRA_NAD"});
		
		// BME
		bmeMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "BME.DBF")),
				new String[] {"SIF_MERICE"});					
		
		// BPA
		bpaMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "BPA.DBF")),
				new String[] {"SIF_ART_P", "SIF_MERICE"});
		// BPT
		List<DBFRecord> bptRecords = DBFImportUtils.getRecords(new File(currentDirPathString, "BPT.DBF"));
		// BPT is read once and indexed three ways over the same record objects.
		bptMap = DBFImportUtils.getIndexMap(bptRecords, new String[] { "SIF_ART_P", "SIF_MERICE", "SIF_ART_D"});
		bptWithBpaKeyMap = DBFImportUtils.getIndexMap(bptRecords, new String[] { "SIF_ART_P", "SIF_MERICE"});
		bptWithCbbKeyMap = DBFImportUtils.getIndexMap(bptRecords, new String[] { "SIF_ART_D"});
		
		// init mappings
		CBBtoCBAMapping.clear();
		// The chain structures are rebuilt for each directory, while cbbKeyToBarcode and
		// CBAtoBPAMappingForCatalogCreation keep entries from earlier directories.
		bpaSubstitutionMap.clear();
		bpasInChain.clear();
		cbaSubstitutionMap.clear();
		cbbSubstitutionMap.clear();
		cbbAndCbaChain.clear();
		bmeMap = DBFImportUtils.getIndexMap(DBFImportUtils.getRecords(new File(currentDirPathString, "BME.DBF")),
				new String[] {"SIF_MERICE"});					
		
		reportToStatus("Trying to resolve product chain dependancies ... ");

		// Each CBA is classified through its CBB; a CBB missing from cbbMap or BPT is only
		// reported.
		for (List<Object> sifraArt : cbaMap.keySet()) {
			List<Object> sifraNad = new ArrayList<Object>();
			sifraNad.add(cbaMap.get(sifraArt).get(0).getAttribute("SIFRA_NAD"));
			if (cbbMap.get(sifraNad) == null) {
				String noCbaInCbbErorrMsg = "We have some product in CBA with no entry in CBB table." + 
				" CBA product is " + cbaMap.get(sifraArt).get(0).getAttribute("ARTIKL");
				reportToStatus(noCbaInCbbErorrMsg, true);
			}
			else {
				if (bptWithCbbKeyMap.get(sifraNad) == null) {
					String noCbbErrorMsg = "We have some product in CBB with no entry in BPT table." +
						" CBB product is " + cbbMap.get(sifraNad).get(0).getAttribute("NADARTIKL");
					reportToStatus(noCbbErrorMsg,true);
				}
				// Only CBAs whose STEKLENIC equals Double 1.0 take part in substitution; any other
				// value, or a non-Double, leaves the CBA as a package of its CBB.
				if ( cbaMap.get(sifraArt).get(0).getAttribute("STEKLENIC").equals(1.0) ) {															
					// A CBB used by no BPT row is recorded, and the later CBB loop does not import
					// it.
					if (bptWithCbbKeyMap.get(sifraNad) == null) {
						// CBB is not used in any BPT entry
						cbbAndCbaChain.add(sifraNad);
						
					}					
					else if (bptWithCbbKeyMap.get(sifraNad).size() == 1) {															
						// With one BPT row of quantity 1.0, CBA, CBB and BPA describe the same
						// item, so the BPA stands for all three: the CBA and CBB are skipped and
						// the BPA becomes a plain product.
						if (bptWithCbbKeyMap.get(sifraNad).get(0).getAttribute("KOLICINA").equals(1.0)) {
							List<Object> bptKey = new ArrayList<Object>();
							bptKey.add(0, bptWithCbbKeyMap.get(sifraNad).get(0).getAttribute("SIF_ART_P"));
							bptKey.add(1, bptWithCbbKeyMap.get(sifraNad).get(0).getAttribute("SIF_MERICE"));
							bptKey.add(2, bptWithCbbKeyMap.get(sifraNad).get(0).getAttribute("SIF_ART_D"));	
							List<Object> newBpaKey = new ArrayList<Object>();
							newBpaKey.add(bptKey.get(0));
							newBpaKey.add(bptKey.get(1));
							
							cbaSubstitutionMap.put(sifraArt, newBpaKey);
							cbbSubstitutionMap.put(sifraNad, newBpaKey);
														
							if (!bpasInChain.contains(newBpaKey)) 
								bpasInChain.add(newBpaKey);
						}														
					}
					else if (bptWithCbbKeyMap.get(sifraNad).size() > 1) {
						// CBB is used by several BPA entries, match them by name
						for (DBFRecord bptRecord: bptWithCbbKeyMap.get(sifraNad))
						{
							// Several BPT rows use this CBB; a BPA is merged with the CBA only
							// when the BPA, CBA and CBB names match once volumes are removed.
							if (bptRecord.getAttribute("KOLICINA").equals(1.0)) {
								List<Object> bpaKey = new ArrayList<Object>();
								bpaKey.add(bptRecord.getAttribute("SIF_ART_P"));
								bpaKey.add(bptRecord.getAttribute("SIF_MERICE"));
								try {
									String cbaName = DBFImportUtils.removeVolumeFromProductName(((String)cbaMap.get(sifraArt).get(0).getAttribute("ARTIKL")).trim());
									String cbbName = DBFImportUtils.removeVolumeFromProductName(((String)cbbMap.get(sifraNad).get(0).getAttribute("NADARTIKL")).trim());
									String bpaName = DBFImportUtils.removeVolumeFromProductName(((String)bpaMap.get(bpaKey).get(0).getAttribute("NAZIV")).trim());
									// On a match the BPA is dropped in favour of the CBA, the CBB
									// is dropped, and the pair is remembered for catalog pricing.
									if (bpaName.equals(cbaName) &&
											cbaName.equals(cbbName)) {
										bpaSubstitutionMap.put(bpaKey, sifraArt);
										cbbSubstitutionMap.put(sifraNad, sifraArt);										
										CBAtoBPAMappingForCatalogCreation.put(DBFImportUtils.getProductCodeFromRecord(DBFProductTables.CBA,cbaMap.get(sifraArt).get(0)), bpaKey);										
									}	
								}catch (NullPointerException e)	{
									reportToStatus(e.getMessage()+" : " +bpaKey.get(0)+" "+bpaKey.get(1));
								}								
							}															
						}					
					} 				
				}							
			}			
			// CBB to CBA mappings for resolving unit of measure of CBB products
			DBFRecord cbaRecord = cbaMap.get(sifraArt).get(0);
			// Only CBAs kept as their own products feed CBBtoCBAMapping, which the CBB import
			// below requires.
			if (!cbaSubstitutionMap.containsKey(sifraArt)) {
				CBBtoCBAMapping.put(cbaRecord.getAttribute("SIFRA_NAD").toString(), cbaRecord);
			}
			// Every CBA records its DODATEK_VR under its SIFRA_NAD, substituted or not.
			cbbKeyToBarcode.put(cbaRecord.getAttribute("SIFRA_NAD").toString(), cbaRecord.getAttribute("DODATEK_VR").toString());
		}		

		// check if there are some obsolete bpa's to import that doesnt got correct CBA to CBB mapping 
		for (List<Object> bpaKey : bpaMap.keySet()) {
			// BPAs outside the chain are added when they have no BPT rows, or when any BPT row
			// names a CBB missing from cbbMap; a BPA can be added more than once, which contains()
			// ignores.
			if (!bpasInChain.contains(bpaKey)) {		
				if (!bptWithBpaKeyMap.containsKey(bpaKey)) {
					bpasInChain.add(bpaKey);
				}
				else {
					// check with BPT all CBB mappings if exists  					
					for (DBFRecord record : bptWithBpaKeyMap.get(bpaKey)) {							
						List<Object> cbbKey = new ArrayList<Object>();								
						cbbKey.add(record.getAttribute("SIF_ART_D"));
						// A BPT row whose SIF_ART_D has no CBB record marks the BPA as a plain
						// product, since no package could be built.
						if (!cbbMap.containsKey(cbbKey)) {
							// obsolete
							bpasInChain.add(bpaKey);
						}							
					}	
				} 
			}
		}
		// import CBB products
		for (List<Object> sifraNad: cbbMap.keySet()) {
			DBFRecord record = cbbMap.get(sifraNad).get(0);
			// A CBB is imported only when not substituted, when an unsubstituted CBA names it, and
			// when it is not a CBB without BPT rows.
			if (!cbbSubstitutionMap.containsKey(sifraNad) && 
					CBBtoCBAMapping.containsKey(record.getAttribute("SIFRA_NAD").toString()) &&
					!cbbAndCbaChain.contains(sifraNad)) {
				ProductType product = getProductTypeFromDBFRecord(DBFProductTables.CBB, record);
				if( ! updateExistingProduct(product)) {
					productsMap.put(product.getCode(), product);
				}
			}				
		}
		// import CBA products as packages of CBB products
		for (List<Object> sifraArt: cbaMap.keySet()) {
			DBFRecord cbaRecord = cbaMap.get(sifraArt).get(0);
			// CBAs are skipped when substituted or when STEVEC or ZNANA_PORA is Boolean true; null
			// or other values do not skip.
			if (!cbaSubstitutionMap.containsKey(sifraArt) && 
					(cbaRecord.getAttribute("STEVEC") == null || !cbaRecord.getAttribute("STEVEC").equals(true)) &&
					(cbaRecord.getAttribute("ZNANA_PORA") == null || !cbaRecord.getAttribute("ZNANA_PORA").equals(true))) {
				ProductType product = getPackageTypeFromCBARecord(cbaRecord);
				if( ! updateExistingProduct(product)) {
					productsMap.put(product.getCode(), product);
				}
			}				
		}		
		// import BPA products using substitution maps to determine packages
		for (List<Object> sifArtSifMer: bpaMap.keySet()) {
			DBFRecord record = bpaMap.get(sifArtSifMer).get(0);
			// BPAs merged into a CBA and BPAs whose NAZIV contains POPUST get no product.
			if (!bpaSubstitutionMap.containsKey(sifArtSifMer) && 						
					!record.getAttribute("NAZIV").toString().matches(".*POPUST.*") ){
				ProductType product;
				// BPAs in the chain become plain products; the rest are built as packages of their
				// BPT components.
				if (bpasInChain.contains(sifArtSifMer)) {
					product = getProductTypeFromDBFRecord(DBFProductTables.BPA, record);									
				}
				else {
					try {
						// A missing component makes getPackageTypeFromBPARecord throw
						// IllegalStateException, and the BPA falls back to a plain product.
						product = getPackageTypeFromBPARecord(record, cbbSubstitutionMap);
					} catch (IllegalStateException e ){
						// log error
						System.out.println(e.getMessage());
						// create non package product
						product = getProductTypeFromDBFRecord(DBFProductTables.BPA, record);	
					}
				}
				if( ! updateExistingProduct(product)) {
					productsMap.put(product.getCode(), product);
				}									
			}
			// Billing data is stored for every BPA record, including skipped ones, so order lines
			// and catalog entries of substituted BPAs still find their price and tax.
			List<Object> billingData = new ArrayList<Object>();
			billingData.add(0, new Money(DBFImportUtils.DBFNumericToBigDecimal(record.getAttribute("CENA1"))));
			billingData.add(1, getTaxTypeFromDDV_SKUPIN(record));
			billingData.add(2, DBFImportUtils.DBFNumericToBigDecimal(record.getAttribute("CENA5")).intValue());
			bpaBillingData.put(DBFImportUtils.getProductCodeFromRecord(DBFProductTables.BPA, record), billingData);
		}					
	}	

	/**
	 * Builds a package from a plain BPA product: same code, name, description, metric and tax
	 * type, with an INVENTORY_BY_INCLUDED_PRODUCT_TYPES bill of material. Each BPT row with this
	 * BPA's SIF_ART_P and SIF_MERICE adds its SIF_ART_D product with quantity KOLICINA, taken from
	 * productsMap as a CBB product or, for a substituted CBB, as the replacing CBA product. CBB
	 * and CBA products must already be in productsMap.
	 */
	private ProductType getPackageTypeFromBPARecord(DBFRecord record, Map<List<Object>, List<Object>> cbbSubstitutionMap) {
		ProductType product = getProductTypeFromDBFRecord(DBFProductTables.BPA, record);
		
		ProductType packageType = new ProductType(ProductTypeType.PRODUCT, 
				product.getCode(), 
				product.getName(),
				product.getDescription(), 
				product.getMetric(), 
				"", 
				product.getInputTaxType());	
		packageType.setDeleted(product.isDeleted());
		BillOfMaterial billOfMaterial = packageType.createAndAddMainBillOfMaterial(
				InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);
		// Scans all BPT keys for each BPA, comparing the first two key elements with this record.
		for (List<Object> bptKey: bptMap.keySet()) {
			if (bptKey.get(0).equals(record.getAttribute("SIF_ART_P")) &&
					bptKey.get(1).equals(record.getAttribute("SIF_MERICE"))) {					
				List<Object> cbbKey = new ArrayList<Object>();
				cbbKey.add(bptKey.get(2));
				ProductType productForInventory;
				// Component codes follow the "CBB " or "CBA " prefix plus key format that
				// productsMap uses.
				if (!cbbSubstitutionMap.containsKey(cbbKey)) {
					productForInventory = productsMap.get("CBB " +bptKey.get(2));
				}
				else {
					productForInventory = productsMap.get("CBA " + cbbSubstitutionMap.get(cbbKey).get(0).toString());
				}	
				// KOLICINA must be a Double. A NullPointerException here is reported and rethrown
				// as IllegalStateException, which importProducts catches.
				try {
					billOfMaterial.addLine(
							productForInventory, 
							BigDecimal.valueOf(((Double)bptMap.get(bptKey).get(0).getAttribute("KOLICINA"))));
				} catch (NullPointerException e) {
					String errorDescription = "When importing package " + product.getName() +
							" BPA, CBB entry with ID " + bptKey.get(2) + 
							" should exist but it doesn't!";					
					reportToStatus(errorDescription, true);
					throw new IllegalStateException(errorDescription); 
				}
				
			}
		}					
		return packageType;
	}
	
	/**
	 * Builds a CBA package with the same code, name, description, metric and tax type as the plain
	 * CBA product, containing STEKLENIC units of the CBB product with its SIFRA_NAD. When that CBB
	 * product is absent from productsMap, the package keeps an empty bill of material.
	 */
	private ProductType getPackageTypeFromCBARecord(DBFRecord record) {
		ProductType product = getProductTypeFromDBFRecord(DBFProductTables.CBA, record);
		
		ProductType packageType = new ProductType(ProductTypeType.PRODUCT, 
				product.getCode(), 
				product.getName(),
				product.getDescription(), 
				product.getMetric(), 
				"", 
				product.getInputTaxType());	
		packageType.setDeleted(product.isDeleted());
		BillOfMaterial billOfMaterial = 
			packageType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);
		// The CBB must already be in productsMap, which is why CBB products are imported before
		// CBA packages.
		ProductType cbbProduct = productsMap.get("CBB " + record.getAttribute("SIFRA_NAD"));
		// STEKLENIC must be a Double; a NullPointerException from addLine is reported and rethrown
		// as IllegalStateException.
		if (cbbProduct != null) {
			try {
				billOfMaterial.addLine(
						cbbProduct, 
						BigDecimal.valueOf((Double)record.getAttribute("STEKLENIC")));			
			} catch (NullPointerException e) {
				String errorDescription = "When importing package " + product.getName() +
						" from CBA, CBB entry with ID " + record.getAttribute("SIFRA_NAD") + 
						" should exist but it doesn't!";
				reportToStatus(errorDescription, true);
				throw new IllegalStateException(errorDescription);
			}					
		}					
		return packageType;
	}	

	/**
	 * Merges a product read again for the same code into the held one, copying name, barcode, tax
	 * type, description and deleted flag when barcode, name, description or deleted flag differ.
	 * Returns true whenever the code exists, changed or not.
	 */
	private boolean updateExistingProduct(ProductType product) {
		ProductType existingProduct = productsMap.get(product.getCode());
		if (existingProduct != null) {
			if (! existingProduct.getBarcode().equals(product.getBarcode()) ||
				! existingProduct.getName().equals(product.getName()) ||
				! existingProduct.getDescription().equals(product.getDescription()) ||
				  existingProduct.isDeleted() != product.isDeleted()	) {					
				existingProduct.setName(product.getName());
				existingProduct.setBarcode(product.getBarcode());
				existingProduct.setInputTaxType(product.getInputTaxType());
				existingProduct.setDescription(product.getDescription());
				existingProduct.setDeleted(product.isDeleted());
			}			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a plain product for one record of CBA, CBB or BPA with code, title-cased name,
	 * metric, barcode and tax type, a by-product-type bill of material, inclusion in inventory
	 * revision and the record's deleted flag. The metric and name rules depend on the table, as
	 * each case below shows.
	 */
	private ProductType getProductTypeFromDBFRecord(DBFProductTables table, DBFRecord record) {					
		String name = "";
		String code = DBFImportUtils.getProductCodeFromRecord(table, record);
		String barcode = "";
		Metric metricPiece = null;
		TaxType inputTaxType = null;
		switch (table) {
		// CBA: barcode from DODATEK_VR, tax from DDV_SKUPIN, metric kos, and decimal commas in
		// ARTIKL.
		case CBA:
			barcode = DBFImportUtils.getBarcodeFromString(record.getAttribute("DODATEK_VR").toString());
			inputTaxType = getTaxTypeFromDDV_SKUPIN(record);
			String metricKey = record.getAttribute("ENOTA").toString().toLowerCase();
			String nameFromDBF = (String)record.getAttribute("ARTIKL");
			name = nameFromDBF.replaceAll("([0-9]+)\\.([0-9]+)","$1,$2");
			metricPiece = getMetricPiece("kos");
			break;
		case CBB:
			// CBB: the name comes from NADARTIKL and the metric from ENOTA of the CBA mapped to
			// this SIFRA_NAD; callers import only CBBs with such a mapping.
			String sifraNad = (String)record.getAttribute("SIFRA_NAD");
			name = ((String)record.getAttribute("NADARTIKL")).replaceAll("([0-9]+)\\.([0-9]+)","$1,$2");
			// get metric from CBA table
			DBFRecord cbaRecordForCbbEntry = CBBtoCBAMapping.get(sifraNad);
			// A CBB without a CBBtoCBAMapping entry would throw NullPointerException here.
			metricKey = cbaRecordForCbbEntry.getAttribute("ENOTA").toString().toLowerCase();
			metricPiece = getMetricPiece(metricKey);
			break;
		case BPA:
			List<Object> bpaKey = new ArrayList<Object>();
			bpaKey.add(0, record.getAttribute("SIF_ART_P"));
			bpaKey.add(1, record.getAttribute("SIF_MERICE"));
			List<Object> metricUnit = new ArrayList<Object>();
			metricUnit.add(record.getAttribute("SIF_MERICE"));
			// The unit name is the lowercased EM of the BME row for SIF_MERICE; a SIF_MERICE
			// missing from BME throws NullPointerException.
			metricKey = bmeMap.get(metricUnit).get(0).getAttribute("EM").toString().toLowerCase();
			StringBuffer nameStringBuffer = new StringBuffer(
					((String)record.getAttribute("NAZIV")).replaceAll("([0-9]+)\\.([0-9]+)","$1,$2"));
			// Chained BPAs count pieces (kos), the rest use the merica metric.
			if (bpasInChain.contains(bpaKey)) {
				// kos
				metricPiece = getMetricPiece("kos");
			}		
			else {
				// merica
				metricPiece = getMetricPiece("merica");
			}
			String originalName = nameStringBuffer.toString();
			// if product name ends with a decimal number like "vino 2,5",
			// pad the decimal part to two places
			Pattern metricInProductPattern = Pattern.compile(".*([0-9]+),([0-9]+)");			
			// The pattern matches a name ending in digits, a comma and digits; group 2 holds all
			// digits after the last comma.
			Matcher metricInProductMatcher = metricInProductPattern.matcher(originalName);			
			if (metricInProductMatcher.matches()) {				
				// One decimal digit is padded to two: "Vino 2,5" becomes "Vino 2,50", and with
				// unit "l" the name becomes "Vino 2,50 l".
				if (metricInProductMatcher.group(2).length() == 1) {
					nameStringBuffer.append("0");
				}
				
				// The units kos and kom are never appended to the name.
				if (!metricKey.equals("kos") && !metricKey.equals("kom")) {
					nameStringBuffer
					.append(" ")
					.append(metricKey);
				}
				
			} else if (!metricKey.equals("kos") && !metricKey.equals("kom")) {
				// A name without a trailing number gets the BME MERICA quantity and unit appended:
				// NAZIV "Pivo" with MERICA 0.5 and EM "l" gives "Pivo 0,50 l".
				StringBuffer metricQuantity = new StringBuffer (bmeMap.get(metricUnit).get(0).
						getAttribute("MERICA").
						toString().
						replace('.', ','));
				// Exactly one decimal digit is padded, so "0,5" becomes "0,50" while "0,33" stays.
				if (metricQuantity.toString().matches("[0-9]+,[0-9]{1}")) {
					metricQuantity.append("0");
				}
				nameStringBuffer
				.append(" ")
				.append(metricQuantity)
				.append(" ")
				.append(metricKey);
			}
			name = nameStringBuffer.toString();
			
			// need to determine product barcode from key bpaKey->(SIF_ART_P, SIF_MERICE)
			// from bptWithBpaKeyMap use SIF_ART_D 
			if (bpasInChain.contains(bpaKey) && bptWithBpaKeyMap.get(bpaKey) != null){
				// The barcode of a chained BPA comes from the first BPT row's CBB through
				// cbbKeyToBarcode.
				DBFRecord bptRecord = bptWithBpaKeyMap.get(bpaKey).get(0);
				Object sifraNadInCbb = bptRecord.getAttribute("SIF_ART_D");
				if (sifraNadInCbb != null) {
					barcode = DBFImportUtils.getBarcodeFromString(cbbKeyToBarcode.get(sifraNadInCbb.toString()));
				}						
			}
			
		
			break;
		default:
			break;
		}
		// Empty names get a fixed placeholder so the product always has a name.
		if (name == null || name.length() == 0) {
			name = "Prazno ime";
		}
		// The name is lowercased and then title-cased here, after all table-specific formatting.
		ProductType product = new ProductType(
				ProductTypeType.PRODUCT,
				code, 
				StringUtils.toTitleCase(name.toLowerCase()), 
				"", 
				metricPiece, 
				barcode, 
				inputTaxType);					
		// Every plain product keeps its own stock; package builders create separate package
		// objects with their own bills of material.
		product.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
		product.setIncludedInInventoryRevision(true);
		product.setDeleted(record.isDeleted());
		return product;					
	}

	/**
	 * Reads BMS of the current directory into service points that all belong to one default
	 * service area; a code already held updates the existing point.
	 */
	private void importServicePoints() throws DBFException {
		reportToStatus("Importing service points ... ");
		// The area is saved right away in the open transaction, so later directories reuse it.
		if (defaultServiceArea == null) {
			reportToStatus("Default service area doesn't exist... creating one... ");
			defaultServiceArea = new ServiceArea("", "Privzeto podro\u010dje miz", Party.currentOrganizationUnit());
			defaultServiceArea.save(session);
		}
		List<DBFRecord> recordList = DBFImportUtils.getRecords(new File(currentDirPathString, "BMS.DBF"));
		for (DBFRecord record: recordList) {
			// SIF_MES_S is the code and the title-cased NAZIV the name.
			ServicePoint servicePoint = new ServicePoint(
					(String) record.getAttribute("SIF_MES_S"), 
					StringUtils.toTitleCase(record.getAttribute("NAZIV").toString().toLowerCase()));
			servicePoint.setServiceArea(defaultServiceArea);
			if (record.isDeleted()) {
				servicePoint.setDeleted(true);
			}
			// The point is added to the map when updateExistingServicePoint returns false.
			if( ! updateExistingServicePoint(servicePoint))  { 
				servicePointsMap.put(servicePoint.getCode(), servicePoint);
			}
		}
	}
	
	/**
	 * Copies name and deleted flag into the held point for this code when either differs, and
	 * returns true only in that case.
	 */
	private boolean updateExistingServicePoint(ServicePoint servicePoint) {
		ServicePoint existingServicePoint = servicePointsMap.get(servicePoint.getCode());
		if (existingServicePoint != null) {
			if (! existingServicePoint.getName().equals(servicePoint.getName()) ||	
				  existingServicePoint.isDeleted() != servicePoint.isDeleted()) {		
				existingServicePoint.setName(servicePoint.getName());
				existingServicePoint.setDeleted(servicePoint.isDeleted());						
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * Reads BPO of the current directory into clock-in and clock-out events per record. The static
	 * WorkLogEvent.doCheckIfUniqe flag is switched off for the loop and back on afterwards, and
	 * the events are saved later by makeWorkLogEventsPersistant.
	 */
	private void importWorkLogs() throws DBFException {
		reportToStatus("Importing worklog events ...");
		List<DBFRecord> recordList = DBFImportUtils.getRecords(new File(currentDirPathString, "BPO.DBF"));
		WorkLogEvent.doCheckIfUniqe = false;
		for (DBFRecord record: recordList) {
			String sifOsebja = (String) record.getAttribute("SIF_OSEBJA");
			Date datumPrijave = (Date)record.getAttribute("DATUM_PRIJ");
			String casPrijave = (String)record.getAttribute("CAS_PRIJAV");
			Date datumOdjave = (Date)record.getAttribute("DATUM_ODJA");
			String casOdjave = (String)record.getAttribute("CAS_ODJAV");
			boolean deleted = record.isDeleted();
			// Each record gives two independent events; either is skipped alone when its date or
			// time is missing.
			addWorkLogEvent(datumPrijave, casPrijave, sifOsebja, WorkLogEventType.CLOCK_IN, deleted);
			addWorkLogEvent(datumOdjave, casOdjave, sifOsebja, WorkLogEventType.CLOCK_OUT, deleted);
		}	
		WorkLogEvent.doCheckIfUniqe = true;
	}

	/**
	 * Adds one event for a known user when date and time are present; deleted records return at
	 * once, and a missing date or blank time is skipped without a report.
	 */
	private void addWorkLogEvent(Date date, String time, String userKeyFromUserMap, WorkLogEventType type, boolean isDeleted) {
		if (isDeleted) {
			return;
		}
		if (date != null && !date.equals("") && time != null && time.trim().length() != 0) {
			// Users come from usersMap, which holds the users of every directory read in the first
			// pass.
			if (usersMap.get(userKeyFromUserMap) != null) {
				
				WorkLogEvent event = new WorkLogEvent(
						usersMap.get(userKeyFromUserMap), 
						type, 
						DBFImportUtils.getDateFromDateAndTimeStringInDBF(date, time),
						Workstation.currentWorkstation());
				workLogEvents.add(event);
			} else {
				String message = "User with ID " + userKeyFromUserMap + " does not exist while adding work log event.";
				reportToStatus(message, true);
			}
		} 
	}

	/**
	 * Reads BOS of the current directory into Person and User pairs keyed by SIF_OSEBJA, updating
	 * a user already held for that code.
	 */
	private void importUsers() throws DBFException {
		reportToStatus("Importing users ... ");
		List<DBFRecord> recordList = DBFImportUtils.getRecords(new File(currentDirPathString, "BOS.DBF"), true);
		
		User user;
		Person person;
		for (DBFRecord record: recordList) {
			String imePriime = ((String)record.getAttribute("IME_PRIIME")).trim();
			String sifraOsebja = record.getAttribute("SIF_OSEBJA").toString();
			String fullName;
			// The full name is title-cased per word; an empty IME_PRIIME gets a fixed placeholder
			// followed by the code.
			if (imePriime != null && imePriime.length() > 0) {
				fullName = StringUtils.toTitleCaseAllWords(imePriime.toLowerCase());
			}
			else {
				fullName = "Neznan" + sifraOsebja;
			}
			
			String surname = "";
			String name;
			// Names longer than 21 characters are cut at index 21: the first 21 characters,
			// trimmed, become the first name and the remainder becomes the surname untrimmed.
			if (fullName.length() > 21) {
				name = fullName.substring(0,21).trim();
				surname = fullName.substring(21);
			}
			else {
				name = fullName.trim();
			}
			
			// The gender is always NOTKNOWN.
			person = new Person(name, surname, Gender.NOTKNOWN);			
			if (record.getAttribute("ROJSTNI_DA") != null) {
				person.setBirthDate((Date)record.getAttribute("ROJSTNI_DA"));
			}						
			// geographic address
			String naslov1 = (String) record.getAttribute("NASLOV1");
			if(naslov1 != null && ! naslov1.isEmpty()) {
				person.getGeographicAddresses().add(
						GeographicAddress.getGeographicAddress(
								GeographicAddressType.MAIN, 
								naslov1,
								Country.SLOVENIA, 
								(String) record.getAttribute("POSTA")));
			}
			// phone1
			String phoneNumber1 = (String) record.getAttribute("TEL1");
			if(phoneNumber1 != null && ! phoneNumber1.isEmpty()) {
				person.getPhoneNumbers().add(new PhoneNumber(phoneNumber1));
			}					
			// phone2
			String phoneNumber2 = (String) record.getAttribute("TEL2");
			if(phoneNumber2 != null && ! phoneNumber2.isEmpty()) {
				person.getPhoneNumbers().add(new PhoneNumber(phoneNumber2));
			}		
			// code
			person.setCode(userCodePrefix+sifraOsebja);
			// The username is name, surname and code lowercased with whitespace and dots removed:
			// first name "Test", surname "User" and code "5" give "testuser5".
			StringBuffer username = new StringBuffer((name + surname + sifraOsebja).toLowerCase().
					replaceAll("\\s", "").replaceAll("\\.",""));
			// A username shorter than two characters gets "01" appended.
			if (username.length() < 2) {
				// add something to make it at least 2 chars long
				username = username.append("01");
			}
			user = new User(username.toString(), "", false, null, person);								

			if (record.isDeleted()) {
				user.setDeleted(true);
			}	
			if( ! updateExistingUser(user)) {
				usersMap.put(sifraOsebja, user);
			}
		}
	}
	

	/**
	 * Merges a user read from a later directory into the held user with the same code, taking the
	 * SIF_OSEBJA key from the Person code after the prefix. When username, names, birth date,
	 * addresses, phones or deleted flag differ, all of them are copied, with the collections
	 * cleared and refilled in place. Returns true whenever such a user exists.
	 */
	private boolean updateExistingUser(User user) {
		User existingUser = usersMap.get(user.getParty().getCode().substring(userCodePrefix.length()));
		if (existingUser != null ) {
			Person existingPerson = (Person) existingUser.getParty();
			Person person = (Person) user.getParty();
			if (! existingUser.getUsername().equals(user.getUsername()) ||
				! existingPerson.getFirstName().equals(person.getFirstName()) ||
				! existingPerson.getLastName().equals(person.getLastName()) ||
				! (existingPerson.getBirthDate() == null ? person.getBirthDate() == null : existingPerson.getBirthDate().equals(person.getBirthDate())) ||
				! existingPerson.getGeographicAddresses().equals(person.getGeographicAddresses()) ||
				! existingPerson.getPhoneNumbers().equals(person.getPhoneNumbers()) ||
				  existingUser.isDeleted() != user.isDeleted()) {
				existingUser.setUsername(user.getUsername().trim());
				existingPerson.setFirstName(person.getFirstName());
				existingPerson.setLastName(person.getLastName());
				existingPerson.setBirthDate(person.getBirthDate());									
				existingPerson.getGeographicAddresses().clear();
				existingPerson.getGeographicAddresses().addAll(person.getGeographicAddresses());
				existingPerson.getPhoneNumbers().clear();
				existingPerson.getPhoneNumbers().addAll(person.getPhoneNumbers());
				existingUser.setDeleted(user.isDeleted());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create catalog with fixed categories.
	 * Category indices are hard-coded, so be careful when editing.
	 */
	private void createCatalog(Catalog catalog) {
		// The catalog gets the categories below plus every non-deleted BPA product and every
		// non-deleted CBA product name-matched to a BPA; CBB products and other CBA products get
		// no catalog entry.
		reportToStatus("Creating products catalog ... ");
		// A null catalog is replaced by a new catalog.
		if (catalog == null) {
			catalog = new Catalog("Default catalog");
		}
		// A persistent catalog outside this session is loaded into it; any other catalog is saved
		// now so the products can be added to it.
		if (HibernateUtils.isPersistent(catalog) && !session.contains(catalog)) {
			catalog = HibernateUtils.loadInSession(session, catalog);
		} else {
			catalog.save(session);
		}
		// Maps the CENA5 category number to a path of child indices: {0,2} means the root's child
		// 0 and then that child's child 2.
		Map<Integer, Integer[]> categoriesMap = new HashMap<Integer, Integer[]>();
		
		// create categories
		// Vina 0        -->
		// Bela vina     -->    0,0							
		// Rdeca vina    -->    0,1
		// Penece vina   -->    0,2
		// Desertna vina -->    0,3
		// Piva          -->    1
		// Brezalkoholne -->    2
		// Napitki       -->    3
		// SoftAlk.      -->    4
		// Likerji       -->    5
		// Grencice      -->    6
		// Zgane pijace  -->    7 
		// Whiskiji      -->    7,0
		// Konjaki       -->    7,1	
		// Ostalo        -->    7,2
		// Tobacni       -->    8
		// Ostalo        -->    9
		// Hrana         -->   10   	          
		catalog.getRootCatalogCategory().getChildCategories().add(0, new CatalogCategory("vina", "Vina"));    
		catalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(0, 
				new CatalogCategory("bela vina", "Bela vina"));
		categoriesMap.put(1, new Integer[] {0,0});
		catalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(1, 
				new CatalogCategory("rdeca vina", "Rde\u010da vina"));
		categoriesMap.put(2, new Integer[] {0,1});
		catalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(2, 
				new CatalogCategory("peneca vina", "Pene\u010da vina"));
		categoriesMap.put(3, new Integer[] {0,2});
		catalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(3, 
				new CatalogCategory("desertna vina", "Desertna vina"));
		categoriesMap.put(4, new Integer[] {0,3});
		catalog.getRootCatalogCategory().getChildCategories().add(1, new CatalogCategory("piva", "Piva"));
		categoriesMap.put(5, new Integer[] {1});
		catalog.getRootCatalogCategory().getChildCategories().add(2, 
				new CatalogCategory("brezalkoholne pijace ", "Brezalkoholne pija\u010de "));
		categoriesMap.put(6, new Integer[] {2});
		catalog.getRootCatalogCategory().getChildCategories().add(3, new CatalogCategory("napitki ", "Napitki"));
		categoriesMap.put(7, new Integer[] {3});
		catalog.getRootCatalogCategory().getChildCategories().add(4, 
				new CatalogCategory("soft alkoholne pijace", "Soft alkoholne pija\u010de"));
		categoriesMap.put(8, new Integer[] {4});
		catalog.getRootCatalogCategory().getChildCategories().add(5, new CatalogCategory("likerji", "Likerji"));
		categoriesMap.put(9, new Integer[] {5});
		catalog.getRootCatalogCategory().getChildCategories().add(6, new CatalogCategory("grencice", "Gren\u010dice"));
		categoriesMap.put(10, new Integer[] {6});
		catalog.getRootCatalogCategory().getChildCategories().add(7, new CatalogCategory("zgane pijace", "\u017dgane pija\u010de"));
		catalog.getRootCatalogCategory().getChildCategories().get(7).getChildCategories().add(0, 
				new CatalogCategory("whiskiji", "Whiskiji"));
		categoriesMap.put(11, new Integer[] {7,0});
		catalog.getRootCatalogCategory().getChildCategories().get(7).getChildCategories().add(1, 
				new CatalogCategory("konjaki", "Konjaki"));
		categoriesMap.put(12, new Integer[] {7,1});		
		catalog.getRootCatalogCategory().getChildCategories().get(7).getChildCategories().add(2, 
				new CatalogCategory("ostale zgane pijace ", "Ostale \u017egane pija\u010de "));
		categoriesMap.put(13, new Integer[] {7,2});
		catalog.getRootCatalogCategory().getChildCategories().add(8, 
				new CatalogCategory("tobacni izdelki", "Toba\u010dni izdelki"));
		categoriesMap.put(14, new Integer[] {8});					
		catalog.getRootCatalogCategory().getChildCategories().add(9, new CatalogCategory("ostalo", "Ostalo"));
		categoriesMap.put(15, new Integer[] {9});
		catalog.getRootCatalogCategory().getChildCategories().add(10, new CatalogCategory("hrana", "Hrana"));
		categoriesMap.put(16, new Integer[] {10});
		// add products to default price list! all products are in default price list
		PriceList defaultPriceList = catalog.getDefaultPriceList();									
		// Product keys in productsMap are the codes given at import time.
		for (String key : productsMap.keySet()) {
			ProductType productType = productsMap.get(key);
			if (!productType.isDeleted()) {
				// handle CBA products first
				if (key.startsWith("CBA") && CBAtoBPAMappingForCatalogCreation.containsKey(key)) {
					// A matched CBA product takes price, tax type and CENA5 category from the BPA
					// it was matched to.
					DBFRecord bpaRecord = bpaMap.get(CBAtoBPAMappingForCatalogCreation.get(key)).get(0);
					String bpaCode = DBFImportUtils.getProductCodeFromRecord(DBFProductTables.BPA, bpaRecord);					
					CatalogProduct catalogProduct = new CatalogProduct(productType, "", productType.getName());
					TaxType tax = (TaxType) bpaBillingData.get(bpaCode).get(1);
					catalogProduct.setTaxType(tax);
					Money grossPrice = (Money) bpaBillingData.get(bpaCode).get(0);
					catalogProduct.getPriceHistory().add(new CatalogProductPrice(catalogProduct,
							grossPrice, defaultPriceList, new java.util.Date(), true));
					catalogProduct.setQuantityDecimal(false);
					catalogProduct.save(session);
					// CENA5 11 gives {7,0}, the first subcategory of root child 7; a number
					// without an entry such as 0 falls back to entry 15, path {9}.
					Integer[] index = categoriesMap.get(
							DBFImportUtils.DBFNumericToBigDecimal(bpaRecord.getAttribute("CENA5")).intValue()
					);						 
					if (index == null) {
						index = categoriesMap.get(15);
					}
					if (index.length == 1) {
						catalog.getRootCatalogCategory().getChildCategories().get(index[0]).
						getProducts().add(catalogProduct);
					}
					else if (index.length == 2) {
						(catalog.getRootCatalogCategory().getChildCategories().get(index[0]).
						getChildCategories().get(index[1])).
						getProducts().add(catalogProduct);
					}					
				}
				// handle BPA products now
				if (key.startsWith("BPA")) {
					// A BPA product takes gross price, tax and category from its own billing data.
					CatalogProduct catalogProduct = new CatalogProduct(productType, "", productType.getName());
					TaxType tax = (TaxType) bpaBillingData.get(productType.getCode()).get(1);
					catalogProduct.setTaxType(tax);
					Money grossPrice = (Money) bpaBillingData.get(productType.getCode()).get(0);
					catalogProduct.getPriceHistory().add(new CatalogProductPrice(catalogProduct, 
							grossPrice, defaultPriceList, new java.util.Date(), true));
					catalogProduct.setQuantityDecimal(false);
					catalogProduct.save(session);	
					// The category number is the int stored at billing data index 2.
					Integer[] index = categoriesMap.get((Integer)bpaBillingData.get(productType.getCode()).get(2));
					if (index == null) {
						index = categoriesMap.get(15);
					}
					if (index.length == 1) {
						catalog.getRootCatalogCategory().getChildCategories().get(index[0]).
						getProducts().add(catalogProduct);
					}
					else if (index.length == 2) {
						(catalog.getRootCatalogCategory().getChildCategories().get(index[0]).
						getChildCategories().get(index[1])).
						getProducts().add(catalogProduct);
					}					
				}
			}			
		}				
		// The catalog with its categories and products is saved and committed.
		catalog.save(session);
		doMemoryMaintenance();
	}
	
	/**
	 * Builds selling products from the product library and a catalog of them. For an SVNLIB
	 * product whose SIFRA_NAD has an SVNNAD product, a new product holding MERA of that SVNNAD
	 * product is created and saved; otherwise the SVNLIB product itself is listed. Categories and
	 * tax types come from NADVRSTA and every price is zero.
	 */
	private void createLibraryCatalog(Catalog defaultCatalog) {
		reportToStatus("Creating aditional products for library catalog ... ");
		// handle libMap and nadMap to treat packaging products and products
		HashMap<String, ProductType> productTypesForCatalog = new HashMap<String, ProductType>();
		HashMap<String, ProductType> products2Save = new HashMap<String, ProductType>();
		// The SVNLIB record is found again from the product description, which holds ARTIKL.
		for (String key : productLibraryLibMap.keySet()) {
			ProductType libProduct = productLibraryLibMap.get(key);
			List<Object> libKey = new ArrayList<Object>();
			libKey.add(libProduct.getDescription());
			String nadvrsta = libMap.get(libKey).get(0).getAttribute("NADVRSTA").toString();
			String nadKey = libMap.get(libKey).get(0).getAttribute("SIFRA_NAD").toString();
			// MERA comes from SVNLIB, or else from MERICA of the SVNVRS row for NADVRSTA.
			BigDecimal mera = DBFImportUtils.DBFNumericToBigDecimal(libMap.get(libKey).get(0).getAttribute("MERA"));
			if (mera == null) {
				List<Object> vrsKey = new ArrayList<Object>();
				vrsKey.add(nadvrsta);
				mera = DBFImportUtils.DBFNumericToBigDecimal(vrsMap.get(vrsKey).get(0).getAttribute("MERICA").toString());
			}
			// Rounding mode 4 is HALF_UP, so 0.125 becomes 0.13.
			mera = mera.setScale(2, RoundingMode.valueOf(4));
			ProductType nadProduct = productLibraryNadMap.get(nadKey); 
			ProductType newProduct;
			// The name is the SVNNAD product name, the amount and the SVNNAD metric code: a name
			// "Merlot", MERA 0.1 and metric "l" give "Merlot 0,10 l".
			if (productLibraryNadMap.containsKey(nadKey)) {			
				newProduct = new ProductType(ProductTypeType.PRODUCT, true, "",
						nadProduct.getName() + " " +  
						mera.toString().replaceAll("([0-9]+)\\.([0-9]+)","$1,$2") + " " +
						nadProduct.getMetric().getCode(), "", getMetricPiece("merica"));						
				BillOfMaterial billOfMaterial = newProduct.createAndAddMainBillOfMaterial(
						InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES);	
				billOfMaterial.addLine(nadProduct, mera);
				newProduct.setInputTaxType(libProduct.getInputTaxType());
				newProduct.setDescription(libProduct.getDescription());
				newProduct.setSelling(true);
				// Both maps are keyed by SIFRA_NAD, so SVNLIB products sharing one SIFRA_NAD leave
				// only the last product iterated.
				products2Save.put(libMap.get(libKey).get(0).getAttribute("SIFRA_NAD").toString(), newProduct);
			} 
			else {
				newProduct = libProduct;
			}				
			// SVNLIB products without an SVNNAD product are listed as they are;
			// makeProductLibraryPersistant saved them already.
			productTypesForCatalog.put(libMap.get(libKey).get(0).getAttribute("SIFRA_NAD").toString(), newProduct);
		}
		
		reportToStatus("Making aditional products for library catalog persistant ...");
		// Only the new products are saved here.
		for (ProductType product : products2Save.values()) {
			product.save(session);
			if (product.isDeleted()) {
				product.delete(session);
			}
		}
		doMemoryMaintenance();
		
		reportToStatus("Creating products library catalog ... ");
		if (defaultCatalog == null) {
			defaultCatalog = new Catalog("Default catalog");
		}
		// A persistent catalog outside the session is loaded into it; a new catalog is saved only
		// at the end of this method.
		if (HibernateUtils.isPersistent(defaultCatalog)) {
			if (!session.contains(defaultCatalog)) {
				defaultCatalog = HibernateUtils.loadInSession(session, defaultCatalog);
			}
		} 
		
		// Maps the numeric NADVRSTA to a path of child indices; numbers without an entry, such as
		// 10 or 13, fall back to entry 19, path {11}.
		Map<Integer, Integer[]> categoriesMap = new HashMap<Integer, Integer[]>();
		
		// create categories
		// Vina 0                -->
		// Vrhunska bela vina    -->    0,0							
		// Bela vina             -->    0,1
		// Vrhunska rdeca vina   -->    0,2
		// Rdeca vina            -->    0,3
		// Penece vina           -->    0,4
		// Specialna vina        -->    0,5
		// Piva          -->    1
		// Brezalkoholne -->    2
		// Likerji       -->    3
		// Grencice      -->    4
		// Zgane pijace  -->    5
		// Whiskiji      -->    6
		// Konjaki       -->    7
		// Napitki       -->    8
		// Cigare        -->    9
		// Cigareti      -->    10
		// Ostalo        -->    11
		// Prehrana      -->    12
		// Kuhinja       -->    13
		// Embalaža      -->    14          
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(0, new CatalogCategory("vina", "Vina"));    
		defaultCatalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(0, 
				new CatalogCategory("vrhunska bela vina", "Vrhunska bela vina"));
		categoriesMap.put(1, new Integer[] {0,0});
		defaultCatalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(1, 
				new CatalogCategory("bela vina", "Bela vina"));
		categoriesMap.put(2, new Integer[] {0,1});
		defaultCatalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(2, 
				new CatalogCategory("vrhunska rde\u010da vina", "Vrhunska rde\u010da vina"));
		categoriesMap.put(3, new Integer[] {0,2});
		defaultCatalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(3, 
				new CatalogCategory("rdeca vina", "Rde\u010da vina"));
		categoriesMap.put(4, new Integer[] {0,3});
		defaultCatalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(4, 
				new CatalogCategory("peneca vina", "Pene\u010da vina"));
		categoriesMap.put(5, new Integer[] {0,4});
		defaultCatalog.getRootCatalogCategory().getChildCategories().get(0).getChildCategories().add(5, 
				new CatalogCategory("specialna vina", "Specialna vina"));
		categoriesMap.put(6, new Integer[] {0,5});
		
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(1, new CatalogCategory("piva", "Piva"));
		categoriesMap.put(7, new Integer[] {1});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(2, 
				new CatalogCategory("brezalkoholne pijace ", "Brezalkoholne pija\u010de "));
		categoriesMap.put(8, new Integer[] {2});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(3, new CatalogCategory("likerji ", "Likerji"));
		categoriesMap.put(9, new Integer[] {3});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(4, new CatalogCategory("grencice", "Gren\u010dice"));
		categoriesMap.put(11, new Integer[] {4});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(5, new CatalogCategory("zgane pija\u010de", "\u017dgane pija\u010de"));
		categoriesMap.put(12, new Integer[] {5});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(6, new CatalogCategory("whiskiji", "Whiskiji"));
		categoriesMap.put(14, new Integer[] {6});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(7, new CatalogCategory("konjaki", "Konjaki"));
		categoriesMap.put(15, new Integer[] {7});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(8, new CatalogCategory("napitki", "Napitki"));
		categoriesMap.put(16, new Integer[] {8});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(9, new CatalogCategory("cigare", "Cigare"));
		categoriesMap.put(17, new Integer[] {9});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(10, new CatalogCategory("cigareti", "Cigareti"));
		categoriesMap.put(18, new Integer[] {10});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(11, new CatalogCategory("ostalo", "Ostalo"));
		categoriesMap.put(19, new Integer[] {11});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(12, new CatalogCategory("prehrana", "Prehrana"));
		categoriesMap.put(20, new Integer[] {12});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(13, new CatalogCategory("kuhinja", "Kuhinja"));
		categoriesMap.put(22, new Integer[] {13});
		defaultCatalog.getRootCatalogCategory().getChildCategories().add(14, new CatalogCategory("embalaza", "Embala\u017ea"));
		categoriesMap.put(23, new Integer[] {14});									
		PriceList defaultPriceList = defaultCatalog.getDefaultPriceList();									
		// Each non-deleted catalog product gets a zero price in the default price list.
		for (String key : productTypesForCatalog.keySet()) {
			ProductType productType = productTypesForCatalog.get(key);			
			if (!productType.isDeleted()) {
				List<Object> libKey = new ArrayList<Object>();
				libKey.add(productType.getDescription());
				// Deleted products get no catalog entry.
				String nadvrsta = libMap.get(libKey).get(0).getAttribute("NADVRSTA").toString();
				CatalogProduct catalogProduct = new CatalogProduct(productType, "", productType.getName());
				catalogProduct.setTaxType(getTaxTypeFromNADVRSTA(nadvrsta));
				// This price uses the constructor without date and flag.
				catalogProduct.getPriceHistory().add(new CatalogProductPrice(catalogProduct,
						new Money(new BigDecimal(0)), defaultPriceList));
				catalogProduct.setQuantityDecimal(false);
				catalogProduct.save(session);
				// NADVRSTA is read as a number and truncated to an int for the category lookup.
				Integer[] index = categoriesMap.get(
						DBFImportUtils.DBFNumericToBigDecimal(libMap.get(libKey).get(0).getAttribute("NADVRSTA")).intValue()
				);						 
				if (index == null) {
					index = categoriesMap.get(19);
				}
				if (index.length == 1) {
					defaultCatalog.getRootCatalogCategory().getChildCategories().get(index[0]).
					getProducts().add(catalogProduct);
				}
				else if (index.length == 2) {
					(defaultCatalog.getRootCatalogCategory().getChildCategories().get(index[0]).
					getChildCategories().get(index[1])).
					getProducts().add(catalogProduct);
				}

			}
		}		
		defaultCatalog.save(session);
		doMemoryMaintenance();
	}

	/**
	 * Each party is saved and, when flagged deleted, then passed to delete, so delete always
	 * receives an object this session already saved.
	 */
	private void makePartiesPersistant() throws HibernateException {
		reportToStatus("Making parties persistant ...");
		for (String key : partiesMap.keySet()) {
			Organization party = partiesMap.get(key);
			// updateExistingParty kept one object per code, so each code is saved once.
			party.save(session);
			if (party.isDeleted()) {
				party.delete(session);
			}			
		}
		doMemoryMaintenance();
	}

	/**
	 * SVNNAD products are saved and committed before the SVNLIB products whose bills of material
	 * refer to them.
	 */
	private void makeProductLibraryPersistant() throws HibernateException {
		reportToStatus("Making product library persistant ...");
		for (ProductType product : productLibraryNadMap.values()) {
			product.save(session);
			if (product.isDeleted()) {
				product.delete(session);
			}
		}
		doMemoryMaintenance();		
		for (ProductType product : productLibraryLibMap.values()) {
			product.save(session);
			if (product.isDeleted()) {
				product.delete(session);
			}
		}
		doMemoryMaintenance();		
	}

	/**
	 * Products are saved in map order, with packages and their components in one transaction;
	 * deleted ones are saved first and then deleted.
	 */
	private void makeProductsPersistant() throws HibernateException {
		reportToStatus("Making products persistant ...");
		for (String key : productsMap.keySet()) {
			ProductType product = productsMap.get(key);
			product.save(session);
			if (product.isDeleted()) {
				product.delete(session);
			}
		}
		doMemoryMaintenance();
	}

	/**
	 * The default payment method, if stored here, is saved with the name importPaymentMethods gave
	 * it.
	 */
	private void makePaymentMethodsPersistant() throws HibernateException {
		reportToStatus("Making payment methods persistant ...");
		for (String key : paymentMethodsMap.keySet()) {
			PaymentMethod method = paymentMethodsMap.get(key);
			method.save(session);
			if (method.isDeleted()) {
				method.delete(session);
			}
		}
		doMemoryMaintenance();
	}

	/**
	 * The Person is saved before its User, and on deletion the User is removed before its Person.
	 */
	private void makeUsersPersistant() throws HibernateException {
		reportToStatus("Making users persistant ...");
		for (String key : usersMap.keySet()) {
			User user = usersMap.get(key);
			user.getParty().save(session);
			user.save(session);
			if (user.isDeleted()) {
				user.delete(session);
				user.getParty().delete(session);
			}
		}
		doMemoryMaintenance();
	}
	
	/**
	 * Events are saved through the two-argument save, with false as its second argument; the list
	 * is then emptied so the next directory starts fresh.
	 */
	private void makeWorkLogEventsPersistant() {
		reportToStatus("Making worklog events persistant ...");
		for (WorkLogEvent event: workLogEvents) {
			event.save(session, false);
		}
		doMemoryMaintenance();
		workLogEvents.clear();
	}
	
	/**
	 * Saves the directory's orders, committing and clearing the session every 1000 orders. The map
	 * is drained while saving and the invoice and event collections are emptied, so the next
	 * directory starts empty.
	 */
	private void makeOrdersAndOrderEventsPersistant() {
		reportToStatus("Making orders persistant ...");		
		reportToStatus("Number of orders waiting to be inserted: " + ordersMap.size());
		int commitCounter = 0;
		for ( Iterator<String> iterator = ordersMap.keySet().iterator(); iterator.hasNext();) {		
			commitCounter += 1;
			String orderKey = iterator.next();				
			Order order = ordersMap.get(orderKey);				
			order.save(session);
			// With 2500 orders, commits happen after 1000 and 2000, and the final call below
			// commits the last 500.
			if (commitCounter % 1000 == 0) {
				doMemoryMaintenance();
				reportToStatus(commitCounter + " saved to database");
			}
			// Removing through the iterator drains ordersMap during the loop.
			iterator.remove();
		}
		doMemoryMaintenance();
		ordersMap.clear();
		invoicesMap.clear();
		orderEventsSet.clear();
	}	

	
	/**
	 * Intervals from every directory are saved in one transaction.
	 */
	private void makeSalesIntervalsPersistant() {
		reportToStatus("Making sales intervals persistant ...");
		for (String key : salesIntervals.keySet()) {
			SalesInterval interval = salesIntervals.get(key);			
			interval.save(session);			
		}
		doMemoryMaintenance();
	}

	/**
	 * Deleted service points are saved and then deleted.
	 */
	private void makeServicePointsPersistant() {
		reportToStatus("Making service points persistant ...");
		for (String key : servicePointsMap.keySet()) {
			ServicePoint servicePoint = servicePointsMap.get(key);
			servicePoint.save(session);	
			if (servicePoint.isDeleted()) {
				servicePoint.delete(session);
			}
		}
		doMemoryMaintenance();
	}

	/**
	 * Maps DDV_SKUPIN to a tax type: "1" to code 20, "2" to 8.5, "3" to 4, "4" to 0 and "5" to 16;
	 * any other value gives code 20. The attribute must not be null.
	 */
	private TaxType getTaxTypeFromDDV_SKUPIN(DBFRecord record) {			
		Object ddvSkupina = record.getAttribute("DDV_SKUPIN");
		if (ddvSkupina.equals("1")) {
			return taxType20;
		}
		else if (ddvSkupina.equals("2")) {
			return taxType085;
		}
		else if (ddvSkupina.equals("3")) {
			return taxType4;
		}
		else if (ddvSkupina.equals("4")) {
			return taxType0;
		}
		else if (ddvSkupina.equals("5")) {
			return taxType16;
		}
		return taxType20;
	}
	
	/**
	 * The strings "8.0", "16.0", "20.0" and "22.0" give the code 8.5 tax type and any other gives
	 * code 20; the match is on the exact String form.
	 */
	private TaxType getTaxTypeFromNADVRSTA(String nadvrsta) {
		if (nadvrsta.equals("8.0") || 
				nadvrsta.equals("16.0") || 
				nadvrsta.equals("20.0") || 
				nadvrsta.equals("22.0")	) {
			return taxType085;
		}
		else {
			return taxType20;
		}		
	}
	
	
	
	/**
	 * Put metric in the map of all the metrics previously known to application.
	 * It save it as well.
	 */
	private Metric addAndSaveNewProductMetric(String name) {
		name = name.toLowerCase();
		// The name is used as both name and code of the new Metric.
		Metric metric = new Metric(name, name, "", true, false);
		metricsMap.put(metric.getName(), metric);
		metric.save(session);
		return metric;
	}
	
	/**
	 * Resolves a unit name to a Metric case-insensitively, treating "kom" as "kos"; an unknown
	 * name creates a metric, caches it and saves it in the open transaction.
	 */
	private Metric getMetricPiece(String metricKey) {
		metricKey = metricKey.toLowerCase();
		// Both spellings share one Metric, so "KOM" and "kos" return the same object.
		if (metricKey.equalsIgnoreCase("kom")) {
			metricKey = "kos";
		}
		if (metricsMap.containsKey(metricKey)) {
			return metricsMap.get(metricKey);
		}
		else {
			// Creating a metric needs an open transaction, which doMemoryMaintenance always leaves
			// open.
			return addAndSaveNewProductMetric(metricKey);
		}
	}	

	/**
	 * Nulls the codes of non-deleted products and saves them; deleted products keep their codes.
	 */
	private void clearProductCodes() {
		reportToStatus("Clearing temporary product codes ... ");
		for (String key : productsMap.keySet()) {
			ProductType product = productsMap.get(key);
			if (!product.isDeleted()) {
				// Map keys stay as they were; only the entity codes are cleared.
				product.setCode(null);
				product.save(session);
			}
		}
	}
	
	/**
	 * Nulls the Person codes of non-deleted users and saves the users; deleted users keep theirs.
	 */
	private void clearUsersCodes() {
		reportToStatus("Clearing users codes ... ");
		for (String key : usersMap.keySet()) {
			User user = usersMap.get(key);
			if (!user.isDeleted()) {
				user.getParty().setCode(null);
				user.save(session);
			}			
		}
	}

	private void reportToStatus(String message) {
		reportToStatus(message, false);
	}

	/**
	 * Messages go to the status reporter; in development mode they are also logged, errors included.
	 */
	private void reportToStatus(String message, boolean isError) {
		// Every message goes to the status reporter, whatever the mode.
		statusReporter.appendString(message);
		// Only in development mode is the message also logged and printed with a timestamp.
		if (Application.isDevelopmentMode()) {
			if (isError) {
				LOG.info(message);
			} else {
				LOG.info(message);
			}
			if (isError || Application.isDevelopmentMode()) {
				System.out.println("<"+new Date().toString()+"> " + message);
			}
		}
	}
	
	/**
	 * Commits and clears the session without replacing it.
	 */
	private void doMemoryMaintenance() {
		doMemoryMaintenance(false);
	}
	
	/**
	 * Commits the current transaction, then either replaces the session or clears it, and always
	 * begins a new transaction, which every caller relies on. After it, objects held in the maps
	 * are no longer attached to the session.
	 */
	private void doMemoryMaintenance(boolean recreateSession) {
		// Commit writes all pending saves and deletes, so each call fixes the work done so far in
		// the database.
		session.getTransaction().commit();
		
		// Replacing the session detaches everything; doImport passes productsMap and usersMap to
		// the new session afterwards.
		if (recreateSession) {
			session.close();
			session = HibernateUtils.createSession();			
		}
		else {
			// Clearing evicts the cached objects so memory does not grow over a large import.
			session.clear();
			session.flush();
		}
		session.beginTransaction();		
	}
}
