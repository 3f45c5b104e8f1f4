/*
 * Builds and pushes the list files and macros that make up an Orderman handheld's menus, and keeps
 * the server-side lookup maps in step with what the device actually holds. One Preloader per
 * device id lives in a shared static map. update() rebuilds every list into a fresh updatedLists
 * map and fingerprints it with a CRC32. The device is then asked to read back its stored checksum.
 * verifyChecksumAndUpdate() compares that reply with the previous and updated checksums and either
 * uploads only the changed lists, uploads everything, or promotes the *_new maps to the current
 * ones.
 */
package si.quasara.mobile.orderman.preloader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanUtil;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.command.output.Macro;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.command.output.OutputCommandType;
import si.quasara.mobile.orderman.data.CatEntry;
import si.quasara.mobile.orderman.gui.AlphanumericPanel;
import si.quasara.mobile.orderman.gui.MenuCard;
import si.quasara.mobile.orderman.gui.OrderItemsList;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.gui.OrderSplitList;
import si.quasara.mobile.orderman.util.Escape;

public class Preloader {

    private final static Logger LOG = Logger.getLogger(Preloader.class);

    /**
     * Shared by every instance and reset at the start of each use in update(), so a checksum is
     * only valid when computed in one uninterrupted pass.
     */
    private static CRC32 crc32 = new CRC32();
    /**
     * Registered once, by the first Preloader constructed; it then triggers rebuilds for all
     * loaders.
     */
    private static BroadcastListener listener;

    public long ordermanChecksum; // the checksum value received from Orderman (CS=xxx)

// the current maps
    public Map<String, Long> servicePoints;
    public Map<String, CatEntry> productMap;
    public Map<Long, String> categoryMap;
    public List<String> userlist;
    public List<Comment> comments;
// maps whose content is copied to the current maps once the Orderman sends back a matching checksum
    public Map<String, Long> servicePoints_new;
    public Map<String, CatEntry> productMap_new;
    public Map<Long, String> categoryMap_new;
    public List<String> userlist_new;
    public List<Comment> comments_new;

    public MenuCard menucard;

    public StatusInfo deviceStatus = new StatusInfo();

    /**
     * Keyed by list name (for example "userlist", "areas", "A000" or a macro file name); the keys
     * are what calculateDelta compares between builds.
     */
    private Map<String, OutputCommand> updatedLists; // updated lists
    public long updatedChecksum; // value of checksum on update
    /**
     * Set only from updatedLists when the device confirms a checksum, so it describes what the
     * device is known to hold.
     */
    private Map<String, OutputCommand> previousLists; // previous lists
    public long previousChecksum; // the last checksum confirmed by the orderman

    private static final Map<Integer, Preloader> loaderMap = new HashMap<>(); // map of Preloaders indexed by orderman id
    private int ordermanID; // the orderman this Preloader tracks
    private boolean firstTime; // detects the first ever update when both previous and update checksums are 0
    private boolean requestInProgress = false; // request checksum lock

    public static final String SERVICE_POINT_LIST_FILE_NAME = "AREA";

    /**
     * Creating a loader also builds its lists at once: updateAll(orderman, 0) matches only this
     * device's id. That call reads the session from Globals, so the caller must already have one
     * set there. Because firstTime is still true, this first build sends no checksum request.
     */
    public static Preloader getLoader(int orderman) {
        synchronized (loaderMap) {
            Preloader loader = loaderMap.get(orderman);
            if (loader == null) {
                loader = new Preloader(orderman);
                loaderMap.put(orderman, loader);
                updateAll(orderman, 0);
            }
            return loader;
        }
    }

    protected Preloader(int ordermanID) {
        this.ordermanID = ordermanID;
        menucard = new MenuCard(ordermanID);
        updatedLists = new HashMap<>();
        // The static listener is created lazily so that only one broadcast subscription exists,
        // however many devices are tracked.
        if (listener == null) {
            listener = new OrdermanPreloaderBroadcastListener();
            BroadcastingSystem.getInstance().addListener(listener);
        }
        firstTime = true;
    }

    /**
     * Broadcast events arrive without a session of their own, so one is opened and published
     * through Globals for updateAll. The transaction is committed unless something inside already
     * committed it, and the session is closed even when the update throws.
     */
    private static void updateAllInOwnSession(int ordermanID, long workstationID) {
        Session session = HibernateUtils.createSession();
        try {
            session.beginTransaction();
            Globals.getInstance().setSession(session, false);
            updateAll(ordermanID, workstationID);
            if (!session.getTransaction().wasCommitted()) {
                session.getTransaction().commit();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Selection rule: with workstationID 0, ordermanID 0 updates every loader and any other id
     * updates only that device. With a nonzero workstationID, only loaders whose mobile
     * workstation has that id are rebuilt. Holding the loaderMap lock keeps new loaders from being
     * added during the loop.
     */
    private static void updateAll(int ordermanID, long workstationID) {
        LOG.info("UPDATE ALL");
        synchronized (loaderMap) {
            for (Preloader preloader : loaderMap.values()) {
                boolean shouldUpdate;
                if (workstationID == 0) {
                    shouldUpdate = ordermanID == 0 || ordermanID == preloader.ordermanID;
                } else {
                    Workstation workstation = WorkstationDAO.getInstance(Globals.getInstance().getSession()).findByMobileDeviceId(String.valueOf(preloader.ordermanID));
                    shouldUpdate = workstationID == workstation.getId();
                }
                if (shouldUpdate) {
                    preloader.update(Globals.getInstance().getSession());
                }
            }
        }
    }

    /**
     * Synchronized per loader so that a rebuild cannot swap updatedLists while an upload or
     * checksum check on the same device is reading it.
     */
    private synchronized void update(Session session) {

        long timestamp = System.currentTimeMillis();

        // A fresh map, not a cleared one, so previousLists, which may reference the old map, keeps
        // the last confirmed content for delta comparison.
        updatedLists = new HashMap<>();

        Workstation mobileWorkstation = OrdermanServerIntegration.getMobileWorkstation(session, String.valueOf(ordermanID));
        assert mobileWorkstation != null : "Could not find workstation with ordermanId " + ordermanID;
        // The workstation must be set globally before the lists are built, because getServiceAreas
        // reads Workstation.currentWorkstation().
        Globals.getInstance().setWorkstation(mobileWorkstation);
        Globals.getInstance().loadMissingEntities();

        LOG.info("UPDATING " + ordermanID);

        createUserList(session);
        createAlphanumericPanelMacros();
        createCommentList(session);

        // Each builder below writes into updatedLists, and several also fill a *_new map that
        // becomes current only after the device confirms the matching checksum.
        loadServiceAreas(session);
        createCatalogLists(session);
        createDisableToolbarMacros();
        createMultiListMacro();
        createMenuCardMacros(session);

// calculate updated checksum as CRC32 of joined strings
        crc32.reset();
        // Only the argument text of each command feeds the checksum, in the map's iteration order.
        // Any change in a list's content or in the set of lists therefore gives a different value,
        // which is compared with what the device reports.
        for (OutputCommand updated : updatedLists.values()) {
            crc32.update(updated.getArg().getBytes());
        }
        updatedChecksum = crc32.getValue();

        // On the first build the device is not yet asked, since getLoader runs this during setup;
        // later builds, such as those triggered by broadcasts, immediately ask the device for its
        // stored checksum.
        if (!firstTime) {
            sendChecksumRequest();
        }
        firstTime = false;

        LOG.info("Number of listfiles: " + updatedLists.size());
        LOG.info("Updating time:" + (System.currentTimeMillis() - timestamp));
    }

    private void createMenuCardMacros(Session session) {
        for (Macro macro : menucard.getShortcutMacros(session)) {
            updatedLists.put(macro.getMacroFileName(), macro);
        }
    }

    private void createMultiListMacro() {
        for (Macro macro : OrderList.getList(ordermanID).getMacros(ordermanID)) {
            updatedLists.put(macro.getMacroFileName(), macro);
        }
        for (Macro macro : OrderItemsList.getList(ordermanID).getMacros(ordermanID)) {
            updatedLists.put(macro.getMacroFileName(), macro);
        }
        for (Macro macro : OrderSplitList.getList(ordermanID).getMacros(ordermanID)) {
            updatedLists.put(macro.getMacroFileName(), macro);
        }
    }

    private void createDisableToolbarMacros() {
        Macro disableToolbarMacro = new Macro(ordermanID, "toolbar_disable");
        disableToolbarMacro.addText(Escape.init_toolbar(255, 0, 255, 255, 0));
        updatedLists.put(disableToolbarMacro.getMacroFileName(), disableToolbarMacro);
    }

    /**
     * Category and product maps are rebuilt empty and filled by OrdermanUtil. Without a catalog
     * for the current organization unit, an empty catalog list is produced and both maps stay
     * empty. Each resulting command is stored under "catalog-" plus its description, so
     * descriptions must be unique or later commands overwrite earlier ones.
     */
    private void createCatalogLists(Session session) {
        List<GuiCommand> catalogGuiCommandList = new ArrayList<>(20);
        productMap_new = new HashMap<>(1000);
        categoryMap_new = new HashMap<>(100);
        Catalog catalog = CatalogDAO.getInstance(session).find(Party.currentOrganizationUnit());
        if (catalog == null) {
            OrdermanUtil.createEmptyCatalogList(catalogGuiCommandList, ordermanID);
        } else {
            OrdermanUtil.createCatalogList(catalogGuiCommandList, ordermanID, catalog, productMap_new, categoryMap_new, I18n.i18n("Orderman.ChooseArticle", "Choose article"), session);
        }
        for (GuiCommand cat : catalogGuiCommandList) {
            updatedLists.put("catalog-" + cat.getDescription(), cat);
        }
    }

    private void createCommentList(Session session) {
        comments_new = OrdermanServerIntegration.loadAllOrderLineComments(session);

        // The three fixed entries come first, so the loaded comments always appear after positions
        // 0 to 2 of the COMM list. Code that maps a selected position back to comments_new has to
        // account for this offset.
        GuiCommand comm = new GuiCommand(ordermanID);
        comm.addEscape(Escape.listfile_open("COMM", I18n.i18n("Orderman.ChooseComment", "Choose comment!")));
        comm.addEscape(Escape.set_entry_type_singleClickSelect());
        comm.addEscape(Escape.listfile_entry(I18n.i18n("Orderman.ShowComment", "Show comment"))); // entry point in the list
        comm.addEscape(Escape.set_entry_type_singleClickSelect());
        comm.addEscape(Escape.listfile_entry(I18n.i18n("Orderman.EnterManualComment", "Enter manual comment.."))); // entry point in the list
        comm.addEscape(Escape.set_entry_type_singleClickSelect());
        comm.addEscape(Escape.listfile_entry(I18n.i18n("Orderman.DeleteAllComments", "Delete all comments!"))); // delete
        for (Comment comment : comments_new) {
            comm.addEscape(Escape.listfile_entry(comment.getCommentText()));
        }
        comm.addEscape(Escape.listfile_close());
        comm.setDescription("comments - COMM");
        updatedLists.put("comments", comm);
    }

    private void createAlphanumericPanelMacros() {
        for (Macro macro : AlphanumericPanel.getMacros(ordermanID)) {
            updatedLists.put(macro.getMacroFileName(), macro);
        }
    }

    private void createUserList(Session session) {
        // User names appear in the USR1 list in the same order as userlist_new, so a selected
        // position indexes that list directly.
        userlist_new = getAllUsersAllowedToUseOrderman(session);
        GuiCommand users = new GuiCommand(ordermanID);
        users.addEscape(Escape.listfile_open("USR1", I18n.i18n("Orderman.SelectUser", "Select user")));
        for (String user : userlist_new) {
            users.addEscape(Escape.listfile_entry(user));
        }
        users.addEscape(Escape.listfile_close());
        updatedLists.put("userlist", users);
    }

    private List<String> getAllUsersAllowedToUseOrderman(Session session) {
        return OrdermanServerIntegration.getAllUsersAllowedToUseMobileDevices(session);
    }

    /**
     * With exactly one area, the AREA list itself shows that area's tables. Otherwise AREA lists
     * the areas as sub-list entries that point to files A000, A001 and so on, and each of those
     * files holds one area's tables. For example, three areas produce the files AREA, A000, A001
     * and A002.
     */
    private void loadServiceAreas(Session session) {
        List<ServiceArea> areas = getServiceAreas(session);
        servicePoints_new = new HashMap<>();
        int count = areas.size();
        // The count is taken after deleted areas have been removed, so an area that is deleted
        // later changes which branch runs and which file names are used.
        if (count == 1) {
            updatedLists.put("areas", getServicePointsCommandGUI(areas, 0, SERVICE_POINT_LIST_FILE_NAME)); // in case of a single service area
        } else {
            GuiCommand tables = new GuiCommand(ordermanID);
            tables.addEscape(Escape.listfile_open(SERVICE_POINT_LIST_FILE_NAME, I18n.i18n("Orderman.ServiceArea", "Service area")));
            for (int i = 0; i < count; i++) {
                tables.addEscape(Escape.listfile_subListEntry(areas.get(i).getName(), "A" + String.format("%03d", i)));
            }
            tables.addEscape(Escape.listfile_close());

            updatedLists.put("areas", tables);
            for (int i = 0; i < count; i++) {
                String aname = "A" + String.format("%03d", i);
                updatedLists.put(aname, getServicePointsCommandGUI(areas, i, aname)); // file name: A000, A001
            }
        }
    }

    private List<ServiceArea> getServiceAreas(Session session) {
        // The returned list is modified in place when deleted areas are removed. It throws only
        // when no areas are returned at all; if every area is deleted, an empty list is returned.
        List<ServiceArea> serviceAreas = Workstation.currentWorkstation().getServiceAreas(session);
        if (serviceAreas == null || serviceAreas.isEmpty()) {
            throw new UserException(si.quasara.blagajna.common.I18n.i18n("ServerIntegration.ServiceAreaNullException", "No service areas defined for your organization unit"));
        } else {
            for (Iterator<ServiceArea> iterator = serviceAreas.iterator(); iterator.hasNext();) {
                ServiceArea serviceArea = iterator.next();
                if (serviceArea.isDeleted()) {
                    iterator.remove();
                }
            }
        }
        return serviceAreas;
    }

    private GuiCommand getServicePointsCommandGUI(List<ServiceArea> areas, int areaPos, String aname) {
        GuiCommand sp = new GuiCommand(ordermanID);
        sp.addEscape(Escape.listfile_open(aname, I18n.i18n("Orderman.Preloader.SelectTable", "Select table")));
        ServiceArea serviceArea = areas.get(areaPos);

        // The counter is advanced only for non-null points, so the key matches the entry's
        // position in the device list. For example, the fourth listed table of file A001 is stored
        // as "A001-3".
        int i = 0;
        for (ServicePoint point : serviceArea.getServicePoints()) {
            if (point == null) {
                continue;
            }
            sp.addEscape(Escape.listfile_entry(point.getName())); // entry point in the list
            servicePoints_new.put(aname + "-" + i, point.getId());
            i++;
        }
        sp.addEscape(Escape.listfile_close());
        return sp;
    }

    /**
     * Returns the names of lists that are new or whose content differs from the last confirmed
     * build. Lists that exist only in previousLists are not reported. previousLists must already
     * be set; within this class it is assigned whenever previousChecksum becomes nonzero, which is
     * the precondition for the changed-data path.
     */
    public List<String> calculateDelta() {
        List<String> delta = new ArrayList<>();
        for (Map.Entry<String, OutputCommand> entry : updatedLists.entrySet()) {
            OutputCommand current = previousLists.get(entry.getKey());
            if (current != null && current.isEqual(entry.getValue())) { // if equal in previous & current continue
                continue;
            }
            delta.add(entry.getKey()); // new list added || new entries added || entries removed
        }
        return delta;
    }

    public synchronized void uploadAllData() {

        LOG.info("uploading ALL data");

        GuiCommand gui = new GuiCommand(ordermanID);

        // Formatting the device's RAM disk wipes whatever it held, which is why this path sends
        // every list and not just the delta.
        gui.addEscape(Escape.ramdisk_format());
        gui.addEscape(Escape.get_string_mode());
        gui.addEscape(Escape.font_prop(0x41, 0x81, 0));
        gui.addEscape(Escape.fullscreen());
        gui.addEscape(Escape.cls());
        gui.addEscape(Escape.set_text_properties(0, 0, 0));
        gui.addEscape(Escape.keylink_mode(1));
        gui.addEscape(Escape.msg_window("Info"));
        gui.addEscape(Escape.text(I18n.i18n("Orderman.Preloader.Loading", "Loading data...")));
        CommandQueue.sendOutput(gui, "Upload progress 0%");

        // The checksum request at the end asks the device to read back the checksum file that
        // sendData has just written, so the next reply should confirm this upload.
        sendData(updatedLists.values(), I18n.i18n("Orderman.UploadingData", "Uploading data: "));
        sendChecksumRequest();
    }

    public synchronized void uploadChangedData() {

        LOG.info("uploading CHANGED data");

        GuiCommand gui = new GuiCommand(ordermanID);
        gui.addEscape(Escape.get_string_mode());
        gui.addEscape(Escape.font_prop(0x41, 0x81, 0));
        gui.addEscape(Escape.fullscreen());
        gui.addEscape(Escape.cls());
        gui.addEscape(Escape.set_text_properties(0, 0, 0));
        gui.addEscape(Escape.keylink_mode(1));
        gui.addEscape(Escape.msg_window("Info"));
        gui.addEscape(Escape.text(I18n.i18n("Orderman.UploadingNewData", "Uploading new data:")));
        CommandQueue.sendOutput(gui, "UploadChangedData 0%");

        List<OutputCommand> lists = new ArrayList<>(20);
        for (String newList : calculateDelta()) {
            lists.add(updatedLists.get(newList));
        }

        sendData(lists, I18n.i18n("Orderman.UploadingNewData", "Uploading new data:"));

        // The same command object is reused to send a clear-screen after the data, so the
        // "Uploading new data" text does not stay on the device display.
        gui.clearEscapes(); // clear text!
        gui.addEscape(Escape.cls());
        CommandQueue.sendOutput(gui, "UploadChangedData finished - cls");
        sendChecksumRequest();

    }

    /**
     * Commands are split by type before anything is sent, so an unsupported type throws before any
     * output reaches the device. All screen instructions are merged into one command after the
     * progress-box header and sent once. Each macro is then sent on its own. The checksum file is
     * written last, after everything in lists has been queued.
     */
    private void sendData(Collection<OutputCommand> lists, String message) {
        int lastticker = 0; // latest percentage update
        GuiCommand main = new GuiCommand(ordermanID);
        main.addEscape(Escape.font_prop(0x41, 0x81, 0));
        main.addEscape(Escape.fullscreen());
        main.addEscape(Escape.cls());
        main.addEscape(Escape.graphic_locate(0, 24));
        main.addEscape(Escape.text(message));
        main.addEscape(Escape.drawSquare(40, 40, 80, 14));
        main.addEscape(Escape.graphic_locate(40, 40));
        main.addEscape(Escape.invers_on());

        List<OutputCommand> macros = new ArrayList<>();
        List<OutputCommand> screenInstructions = new ArrayList<>();
        for (OutputCommand command : lists) {
            if (command.outputCommandType == OutputCommandType.MACRO_DEFINE) {
                macros.add(command);
            } else if (command.outputCommandType == OutputCommandType.ASCII_SCREEN_INSTR) {
                screenInstructions.add(command);
            } else {
                throw new InternalError("Unsupported command type " + command.outputCommandType);
            }
        }

        int i = 0;
        for (OutputCommand screenInstruction : screenInstructions) {
            i++;
            // Progress is counted in tenths of the whole list count, and each step appends one
            // inverse-video blank inside the drawn box. For example, with 20 lists the ticker
            // reaches 1 at item 2 and 10 at item 20, which fills ten cells.
            int ticker = i * 10 / (lists.size());
            main.getEscapes().addAll(screenInstruction.getEscapes());
            if (lastticker < ticker) {
                lastticker = ticker;
                main.addEscape(Escape.text(" "));
            }
        }

        CommandQueue.sendOutput(main, "Preloader - screenInstructions");

        // The counter i continues from the screen instructions, so macros complete the same
        // ten-step bar. While macros are being sent, each step is sent as a separate one-blank
        // command.
        for (OutputCommand macro : macros) {
            i++;
            int ticker = i * 10 / (lists.size());
            if (lastticker < ticker) {
                lastticker = ticker;
                main.clearEscapes();
                main.addEscape(Escape.text(" "));
                CommandQueue.sendOutput(main, "Update notice");
            }
            CommandQueue.sendOutput(macro, macro.getDescription());
        }
        main.clearEscapes();
        main.addEscape(Escape.invers_off());
        CommandQueue.sendOutput(main, "Update notice");
        saveChecksumFile(ordermanID, updatedChecksum);
    }

    /**
     * A type 17 reply carries the checksum file content and goes through receiveChecksum. A type 5
     * reply replaces the stored device status. Other types are ignored.
     */
    public void handleStatusInstruction(InputCommand inputCommand) {
        int type = inputCommand.statusInfoType();
        if (type == 17) {
            ordermanChecksum = receiveChecksum(inputCommand);
        } else if (type == 5) {
            deviceStatus = new StatusInfo(inputCommand);
            LOG.info("Status updated");
        }
    }

    public void handleOrdermanRestarted(InputCommand inputCommand) {
        StatusInfo statusInfo = new StatusInfo(inputCommand);
        if (statusInfo.files_number == 0) {
// the orderman reports no files, so its checksum is reset
            ordermanChecksum = 0;
        }
    }

    /**
     * A new Collator is created for each comparison. PRIMARY strength compares base letters only,
     * so case and accent differences alone do not order two comments.
     */
    public static class CommentComparer implements Comparator<Comment> {

        @Override
        public int compare(Comment c1, Comment c2) {
            String n1 = c1.getCommentText();
            String n2 = c2.getCommentText();
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(n1, n2);
        }
    }

    /**
     * The value is written as "CS=", the number, "#", and trailing spaces. The request below reads
     * 22 bytes back from offset 0, and decodeChecksum takes the number up to the last '#'.
     */
    public static void saveChecksumFile(int ordermanID, long checksum) {
        String data = "CS=" + checksum + "#          ";
        LOG.info("Saving checksum: " + data);
        GuiCommand gui = new GuiCommand(ordermanID);
        gui.addEscape(Escape.disk_fopen("CSUM", 0x7f, 1));
        gui.addEscape(Escape.disk_fwrite(data));
        CommandQueue.sendOutput(gui, "ChecksumFile save");
    }

    public void sendChecksumRequest() {
        // The flag is cleared only in verifyChecksumAndUpdate, so a second request before that
        // check is dropped with a logged error.
        if (requestInProgress) {
            LOG.error("DUAL CHECKSUM REQUESTS!");
            return;
        }
        requestInProgress = true;
        LOG.info("Sending checksum request!");
        GuiCommand gui = new GuiCommand(ordermanID);
        gui.addEscape(Escape.disk_fopen("CSUM", 0x7f, 1));
        gui.addEscape(Escape.disk_fread_abs(0, 22));
        CommandQueue.sendOutput(gui, "Checksum request");
    }

    public long decodeChecksum(InputCommand input) {
        String data = InputCommand.stringFromHex(input.getArg());
        // A reply without the "CS=" marker, for example one from a device with no checksum file,
        // is treated as checksum 0. That never matches a confirmed previous checksum, so it leads
        // to a full upload.
        if (!data.contains("CS=")) {
            LOG.error("Checksum reply does not start with 'CS=': " + data);
            return 0;
        }
        int end = data.lastIndexOf("#");
        return Long.decode(data.substring(4, end));
    }

    /**
     * Cases in order. If previous=100, device=100 and updated=200, the device holds the last
     * confirmed build, so only the delta is sent. If device=200=updated, the device already has
     * the new build and the new maps become current. Any other combination, including a device
     * reporting 0, leads to a full upload. Clearing requestInProgress here allows the uploads to
     * request a checksum again.
     */
    public synchronized void verifyChecksumAndUpdate() {
        LOG.info("Verifying checksums - receivedChecksum:" + ordermanChecksum + " previousChecksum:" + previousChecksum + " updatedChecksum: " + updatedChecksum);
        requestInProgress = false;
        if (ordermanChecksum == previousChecksum && previousChecksum != 0 && previousChecksum != updatedChecksum) {
            uploadChangedData(); // only changed files need to be updated
        } else if (ordermanChecksum == updatedChecksum) {
            servicePoints = servicePoints_new;
            productMap = productMap_new;
            categoryMap = categoryMap_new;
            userlist = userlist_new;
            comments = comments_new;
        } else {
            uploadAllData(); // upload everything
        }
    }

    public long receiveChecksum(InputCommand inputCommand) {
// when the received checksum matches the updated one, the new lists and maps become current
        long chk = decodeChecksum(inputCommand);
        LOG.info("Checksum received: " + chk);
        // A matching reply also records the confirmed build as the baseline, so the next
        // calculateDelta compares against exactly what the device holds.
        if (chk == updatedChecksum) {
            previousChecksum = updatedChecksum;
            previousLists = updatedLists;
            servicePoints = servicePoints_new;
            productMap = productMap_new;
            categoryMap = categoryMap_new;
            userlist = userlist_new;
            comments = comments_new;
        }
        return chk;
    }

    private static class OrdermanPreloaderBroadcastListener implements BroadcastListener {

        @Override
        public void eventReceived(BroadcastEvent event) {
            // Any catalog, shortcut page, service area, comment or user change rebuilds every
            // loader, because these lists are shared by all devices.
            if (event.getType() == BroadcastEventType.CATALOG_ENTRY_UPDATED ||
                    event.getType() == BroadcastEventType.CATALOG_SHORTCUT_PAGE_UPDATED ||
                    event.getType() == BroadcastEventType.SERVICE_AREA_UPDATED ||
                    event.getType() == BroadcastEventType.COMMENT_UPDATED ||
                    event.getType() == BroadcastEventType.USER_UPDATED) {
                updateAllInOwnSession(0, 0); // 0=update all implicitly
            } else if (event.getType() == BroadcastEventType.WORKSTATION_UPDATED) {
                // A workstation change carries the workstation's id as a Long, and only loaders
                // whose mobile workstation has that id are rebuilt.
                long workstationID = (Long) event.getData();
                updateAllInOwnSession(0, workstationID);
            }
        }
    }
}
