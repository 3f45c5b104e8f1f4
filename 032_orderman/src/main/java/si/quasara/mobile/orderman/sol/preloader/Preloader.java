/*
 * Gets the data the Orderman device needs onto it and keeps it current. At class load every
 * concrete Form subtype under the sol package gets a FormDescriptor. preload sends the bundled
 * files, icons and record definitions once per device (a marker file records that), then the
 * record sets and one prepared file per form, reporting progress on the device. Record sets are
 * built into a pending bundle and, after upload, promoted into the loaded bundle that the getters
 * read. A broadcast listener collects event types that updatePreloadedDataIfNeeded turns into
 * targeted reloads and uploads of modified record sets.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.CatalogSummary;
import si.quasara.mobile.orderman.sol.File;
import si.quasara.mobile.orderman.sol.FileUploader;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;

public class Preloader {
    
    private static final Logger LOG = Logger.getLogger(Preloader.class);
    
    private static final String UPLOAD_RESOURCE_PATH = "/si/quasara/mobile/orderman/sol/upload.zip";
    
    private static final String FORM_PACKAGE = "si.quasara.mobile.orderman.sol";
    
    /**
     * Filled once by the static initializer and only read afterwards; keyed by exact runtime
     * class, so a form whose class the scan did not register has no descriptor.
     */
    private static Map<Class<? extends Form>, FormDescriptor> formDescriptors = new HashMap<>();
    
    static {
        // Runs when the class is first loaded, so the package scan happens once per process and
        // before initialize can be called.
        loadForms();
    }
    
    private OrdermanSolStateMachine orderman;
    
    /**
     * The loaded bundle holds what was last uploaded and backs the public getters; the pending
     * bundle, built on top of it, receives freshly loaded record sets until an upload pass
     * promotes them.
     */
    private LoadedRecordSetBundle loadedRecordSetBundle = new LoadedRecordSetBundle();
    private PendingRecordSetBundle pendingRecordSetBundle = new PendingRecordSetBundle(loadedRecordSetBundle);
    
    /**
     * Event types seen since the last updatePreloadedDataIfNeeded; duplicates collapse, so several
     * events of one type cause a single reload.
     */
    private Set<BroadcastEventType> receivedEventTypes = new HashSet<>();
    
    public Preloader(OrdermanSolStateMachine orderman) {
        this.orderman = orderman;
        
        // Only records the event type; the reload work is deferred until
        // updatePreloadedDataIfNeeded is called.
        BroadcastingSystem.getInstance().addListener(new BroadcastListener() {
            @Override
            public void eventReceived(BroadcastEvent event) {
                receivedEventTypes.add(event.getType());
            }
        });

        // Fills the pending bundle at construction so the first preload has every record set to
        // upload.
        loadRecordSets();
    }
    
    private static void loadForms() {
        // One generator is shared by all descriptors, so the addresses each form receives depend
        // on the order of the sorted loop.
        AddressGenerator addressGenerator = new AddressGenerator();
        for (Class<? extends Form> formClass : getSortedFormClasses()) {
            FormDescriptor formDescriptor = new FormDescriptor(formClass, addressGenerator);
            formDescriptors.put(formClass, formDescriptor);
        }
    }

    private static List<Class<? extends Form>> getSortedFormClasses() {
        // Scans classes under the package prefix for subtypes of Form.
        Reflections reflections = new Reflections(FORM_PACKAGE, new SubTypesScanner());
        List<Class<? extends Form>> classes = new ArrayList<>(reflections.getSubTypesOf(Form.class));
        
        Iterator<Class<? extends Form>> it = classes.iterator();
        while (it.hasNext()) {
            Class clazz = it.next();
            // Abstract classes cannot be instantiated as forms, so they are dropped; PopupForm is
            // expected to be abstract and is removed silently, while any other abstract subtype
            // also logs a warning.
            if (Modifier.isAbstract(clazz.getModifiers())) {
                if (!clazz.equals(PopupForm.class)) {
                    LOG.warn("Unexpected abstract subclass for Form: " + clazz.getName());
                }
                it.remove();
            }
        }
        
        // Sorting by fully qualified name fixes the order of the scanned set, so address
        // assignment in loadForms is the same on every run with the same classes.
        Collections.sort(classes, new Comparator<Class<? extends Form>>() {
            @Override
            public int compare(Class<? extends Form> o1, Class<? extends Form> o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return classes;
    }
    
    /**
     * Initializes the given form through the descriptor registered for its class.
     */
    public static void initialize(Form form) {
        // Throws IllegalArgumentException for a form whose class was not registered by the scan,
        // such as an abstract class or one outside the package.
        FormDescriptor descriptor = getDescriptor(form);
        descriptor.initialize(form);
    }

    private static FormDescriptor getDescriptor(Form form) {
        FormDescriptor descriptor = formDescriptors.get(form.getClass());
        if (descriptor == null) {
            throw new IllegalArgumentException("Form class " + form.getClass().getName() + " is not managed!");
        }
        return descriptor;
    }

    public void preload() {
        // Does nothing once the state machine reports it preloaded; the flag is set only at the
        // very end, so a preload that throws midway is repeated in full next time.
        if (orderman.isPreloaded()) {
            return;
        }
        
        orderman.progressForm.setVisible(true);
        
        // Files, icons and definitions go up only when this device's marker file is missing; the
        // marker is created after all three succeed, so an upload that throws leaves it absent and
        // they are retried.
        if (mustUploadFiles()) {
            uploadFiles();
            uploadImages();
            uploadRecordDefinitions();
            createMarkerFile();
        }
        // Record sets are uploaded on every preload, whether or not the static files were sent.
        uploadRecordSets();
        
        // prepare and upload the file of each form
        orderman.progressForm.setText("Forms...");
        int formNr = 0;
        // Iteration follows HashMap order, not the sorted order used for address assignment.
        for (FormDescriptor formDescriptor : formDescriptors.values()) {
            formDescriptor.prepareFile();

            File file = formDescriptor.getFile();
            LOG.info("Uploading file " + file);
            FileUploader uploader = new FileUploader(file.getName(), false, true, true);
            uploader.upload(file);
            // Multiplying before dividing keeps integer precision: with 3 forms the bar goes 33,
            // 66, 100, whereas dividing first would stay at 0 until the end.
            orderman.progressForm.setProgress(100 * ++formNr / formDescriptors.size());
        }
        orderman.progressForm.dispose();
        
        orderman.setPreloaded(true);
    }
    
    /**
     * Call this method after receiving events that indicate that the preloaded
     * data must be updated. This method will only update the preloaded data if
     * necessary.
     */
    public void updatePreloadedDataIfNeeded() {
        // Each received type triggers the reload of its record sets. WORKSTATION_UPDATED
        // reloads every record set.
        if (receivedEventTypes.contains(BroadcastEventType.WORKSTATION_UPDATED)) {
            // Makes the per-type checks below unnecessary.
            loadRecordSets();
        } else {
            if (receivedEventTypes.contains(BroadcastEventType.CATALOG_ENTRY_UPDATED)
                    || receivedEventTypes.contains(BroadcastEventType.CATALOG_SHORTCUT_PAGE_UPDATED)) {
                // Either catalog event rebuilds both the category record sets and the shortcuts
                // record set.
                loadCatalogRecordSets();
                loadCatalogShortcutsRecordSet();
            }
            if (receivedEventTypes.contains(BroadcastEventType.SERVICE_AREA_UPDATED)) {
                loadServicePointsRecordSets();
            }
            if (receivedEventTypes.contains(BroadcastEventType.COMMENT_UPDATED)) {
                loadCommentsRecordSet();
            }
            if (receivedEventTypes.contains(BroadcastEventType.USER_UPDATED)) {
                loadUsersRecordSet();
            }
        }
        // Cleared before uploading, so events that arrive during the upload are kept for the next
        // call rather than lost.
        receivedEventTypes.clear();

        // upload modified datasets to the orderman; if none, then don't do anything
        List<RecordSet> modifiedRecordSets = pendingRecordSetBundle.getModifiedRecordSets();
        if (modifiedRecordSets.isEmpty()) {
            return;
        }

        // show progress form
        orderman.progressForm.setVisible(true);
        orderman.progressForm.setText("Record sets...");
        orderman.progressForm.setProgress(0);
        
        // first flush all pending screen updates
        orderman.flush();
        
        int counter = 0;
        for (RecordSet recordSet : modifiedRecordSets) {
            uploadRecordSet(recordSet);
            orderman.progressForm.setProgress(100 * ++counter / modifiedRecordSets.size());
        }
        // Promotes the uploaded sets into the loaded bundle and starts a fresh pending bundle, so
        // later reloads build on what was just uploaded.
        updateLoadedAndPendingRecordSets();
        
        orderman.progressForm.dispose();
    }
    
    private void createMarkerFile() {
        try {
            // createNewFile leaves an existing file alone; an IOException is rethrown unchecked,
            // leaving the preloaded flag unset.
            getMarkerFile().createNewFile();
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private boolean mustUploadFiles() {
        java.io.File marker = getMarkerFile();
        return !marker.exists();
    }
    
    private java.io.File getMarkerFile() {
        // One marker per orderman ID in the user directory, so each device gets the static files
        // once.
        return new java.io.File(Mediator.getInstance().getUserDir(), "orderman" + orderman.getOrdermanID() + ".wasUploaded");
    }
    
    private void uploadImages() {
        orderman.progressForm.setText("Icons...");
        int counter = 0;
        for (Icon icon : Icon.values()) {
            uploadFile(icon.getOrdermanPath(), icon.getResourcePath());
            // Integer percentage of icons done, recomputed from Icon.values() each time.
            orderman.progressForm.setProgress(100 * ++counter / Icon.values().length);
        }
    }
    
    private void uploadRecordDefinitions() {
        int counter = 0;
        orderman.progressForm.setText("Definitions...");
        orderman.progressForm.setProgress(0);
        for (RecordDefinition recordDefinition : RecordDefinition.values()) {
            // The file name is the uppercase hex of the definition id's high byte followed by its
            // low byte, the same form RecordSet.getHexNumber produces; it names both the device
            // path and the bundled XML resource.
            String number = (ByteUtils.toHex(ByteUtils.highByte(recordDefinition.getId())) + ByteUtils.toHex(ByteUtils.lowByte(recordDefinition.getId()))).toUpperCase();
            uploadFile("res/records/" + number, "/si/quasara/mobile/orderman/sol/recordDefinition" + number + ".xml");
            orderman.progressForm.setProgress(100 * ++counter / RecordDefinition.values().length);
        }
    }

    private void uploadRecordSets() {
        orderman.progressForm.setText("Data...");
        orderman.progressForm.setProgress(0);
        int counter = 0;
        List<RecordSet> preloadedRecordSets = pendingRecordSetBundle.getPreloadedRecordSets();
        for (RecordSet recordSet : preloadedRecordSets) {
            uploadRecordSet(recordSet);
            ++counter; 
            orderman.progressForm.setProgress(100 * counter / preloadedRecordSets.size());
        }
        updateLoadedAndPendingRecordSets();
    }

    private void updateLoadedAndPendingRecordSets() {
        // Order matters: updateFrom must read the old pending bundle before it is replaced by a
        // new one layered on the updated loaded bundle.
        loadedRecordSetBundle.updateFrom(pendingRecordSetBundle);
        pendingRecordSetBundle = new PendingRecordSetBundle(loadedRecordSetBundle);
    }

    private void loadRecordSets() {
        // Each loader replaces one field of the current pending bundle; nothing is uploaded here.
        loadCatalogRecordSets();
        loadServicePointsRecordSets();
        loadUsersRecordSet();
        loadCatalogShortcutsRecordSet();
        loadCommentsRecordSet();
    }
    
    private void loadUsersRecordSet() {
        pendingRecordSetBundle.usersRecordSet = new UsersRecordSet();
    }
    
    private void loadCatalogShortcutsRecordSet() {
        pendingRecordSetBundle.catalogShortcutsRecordSet = new CatalogShortcutsRecordSet();
    }
    
    private void loadCommentsRecordSet() {
        pendingRecordSetBundle.commentsRecordSet = new CommentsRecordSet();
    }
    
    private void loadCatalogRecordSets() {
        Session session = HibernateUtils.createSession();
        try {
            Catalog catalog = Workstation.currentWorkstation().getCatalog();
            new CatalogSummary(catalog, session); // constructed only for its side effects while the session is open
            // A new map replaces the old one, so categories removed from the catalog lose their
            // record set instead of lingering.
            pendingRecordSetBundle.catalogCategoryRecordSets = new HashMap<>();
            loadCatalogCategoryRecordSets(catalog.getRootCatalogCategory());
        } finally {
            session.close();
        }
    }

    /**
     * Depth-first walk from the root: every category, including the root, gets its own record set
     * keyed by the category.
     */
    private void loadCatalogCategoryRecordSets(CatalogCategory category) {
        CatalogCategoryRecordSet recordSet = new CatalogCategoryRecordSet(category);
        pendingRecordSetBundle.catalogCategoryRecordSets.put(category, recordSet);
        for (CatalogCategory child : category.getChildCategories(false)) {
            loadCatalogCategoryRecordSets(child);
        }
    }
    
    private void loadServicePointsRecordSets() {
        Session session = HibernateUtils.createSession();
        try {
            // Replaced before querying so service areas no longer returned for the workstation
            // drop out; the session is closed in finally even if the query fails.
            pendingRecordSetBundle.servicePointsRecordSets = new HashMap<>();
            List<ServiceArea> serviceAreas = Workstation.currentWorkstation().getServiceAreas(session);
            for (ServiceArea serviceArea : serviceAreas) {
                ServicePointsRecordSet recordSet = new ServicePointsRecordSet(serviceArea);
                pendingRecordSetBundle.servicePointsRecordSets.put(serviceArea, recordSet);
            }
        } finally {
            session.close();
        }
    }

    private void uploadRecordSet(RecordSet recordSet) {
        System.out.println("UPLOADING RECORDSET " + recordSet);
        // The device path ends in the record set's hex id from getHexNumber; the whole file is
        // serialized in memory before upload, and an IOException becomes a RuntimeException.
        FileUploader uploader = new FileUploader("data/recsets/" + recordSet.getHexNumber(), false, true, true);
        try {
            uploader.uploadFrom(new ByteArrayInputStream(recordSet.getRecordSetFileContents()));
        } catch(IOException ioex) {
            throw new RuntimeException(ioex);
        }
    }

    private void uploadFile(String ordermanPath, String resourcePath) {
        System.out.println("Uploading file " + ordermanPath + " from " + resourcePath);
        FileUploader uploader = new FileUploader(ordermanPath, false, true, true);
        try {
            // The resource stream is closed in finally whether or not the upload succeeds.
            InputStream is = getClass().getResourceAsStream(resourcePath);
            try {
                uploader.uploadFrom(is);
            } finally {
                is.close();
            }
        } catch(IOException ioex) {
            throw new RuntimeException(ioex);
        }
    }
    
    public void uploadFiles() {
        try {
            orderman.progressForm.setText("Files");
            orderman.progressForm.setProgress(0);
            // totalData is the sum of entry sizes from a first pass over the archive, not a count
            // of entries.
            int totalData = countFiles();
            int uploadedData = 0;
            
            // The archive is read a second time because ZipInputStream is forward-only and the
            // total had to be known first.
            ZipInputStream zis = new ZipInputStream(Preloader.class.getResourceAsStream(UPLOAD_RESOURCE_PATH));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    System.out.println(entry.getName());
                    FileUploader uploader = new FileUploader(entry.getName(), false, true, true);
                    // uploadFrom reads from the zip stream, which yields only the current entry's
                    // bytes until closeEntry moves on.
                    uploader.uploadFrom(zis);
                    long size = entry.getSize();
                    // Entries whose size is unknown (-1) or zero count as 1, the same rule
                    // countFiles applies; e.g. entries of 300 and unknown size give a total of
                    // 301, and after the first the bar shows 100*300/301 = 99.
                    uploadedData += size > 0 ? size : 1;
                    orderman.progressForm.setProgress(100 * uploadedData / totalData);
                    zis.closeEntry();
                }
            } finally {
                zis.close();
            }
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the sum of all non-directory entry sizes, counting each unknown or zero size as 1,
     * as the denominator for the progress in uploadFiles.
     */
    private int countFiles() throws IOException {
        ZipInputStream zis;
        ZipEntry entry;
        int count = 0;
        zis = new ZipInputStream(Preloader.class.getResourceAsStream(UPLOAD_RESOURCE_PATH));
        try {
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                long size = entry.getSize();
                count += size > 0 ? size : 1;
            }
        } finally {
            zis.close();
        }
        return count;
    }

    /**
     * All getters read the loaded bundle, so they return what was last promoted after an upload,
     * not the pending sets being prepared.
     */
    public UsersRecordSet getUsersRecordSet() {
        return loadedRecordSetBundle.getUsersRecordSet();
    }

    public CatalogShortcutsRecordSet getCatalogShortcutsRecordSet() {
        return loadedRecordSetBundle.getCatalogShortcutsRecordSet();
    }
    
    public CommentsRecordSet getCommentsRecordSet() {
        return loadedRecordSetBundle.getCommentsRecordSet();
    }
    
    public ServicePointsRecordSet getServicePointsRecordSet(ServiceArea serviceArea) {
        return loadedRecordSetBundle.getServicePointsRecordSet(serviceArea);
    }

    public CatalogCategoryRecordSet getCatalogCategoryRecordSet(CatalogCategory catalogCategory) {
        return loadedRecordSetBundle.getCatalogCategoryRecordSet(catalogCategory);
    }
}
