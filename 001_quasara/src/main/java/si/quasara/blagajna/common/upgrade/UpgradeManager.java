/*
 * Checks a remote update server for upgrade parts and downloads, verifies and deploys them, both
 * from the Swing client and from a command-line entry point. A fetch sends an authenticated HTTP
 * GET and parses the XML reply into AvailableUpgradeParts, kept in the shared availableParts
 * field. Unless the fetch runs during startup, it then updates the block date, banned-user info
 * and the tourist voucher setting. performUpgrade then runs a background thread that downloads
 * every part, test-deploys each one, can run a database upgrade, deploys for real, and then exits
 * or refetches. The singleton must be created with init() before getInstance() or start() is used.
 */
package si.quasara.blagajna.common.upgrade;

import static si.quasara.blagajna.AdvantikConstants.CONTENT_PANE_BORDER;
import static si.quasara.blagajna.AdvantikConstants.DOWNLOAD_DIR;
import static si.quasara.blagajna.common.Application.mayUpgradeDatabase;
import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.common.util.DateUtils.addDays;
import static si.quasara.common.util.DateUtils.getNextDay;
import static si.quasara.common.util.DateUtils.isWorkDay;
import static si.quasara.common.util.DateUtils.today;
import static si.quasara.common.util.FileUtils.checkSufficientDiskSpace;
import static si.quasara.common.util.FileUtils.getHumanReadableFileSize;
import static si.quasara.common.util.FileUtils.getMD5SumHex;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.xml.sax.SAXException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.ProgressPanel;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.common.Version;
import si.quasara.common.data.DbInfo;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.FileUtils;

public class UpgradeManager {

    public static final Logger LOG = Logger.getLogger(UpgradeManager.class);
    /**
     * Base address for every request; the check and download calls only add query parameters to
     * it, and main can replace it with a --url value.
     */
    public static final String DEFAULT_UPDATE_URL = "http://updates.vendor.example/advantik/updatebyparts.cgi";
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, so the timer from start() refetches once an hour.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 1000 * 60 * 60;
    /**
     * Set once by init(); getInstance() throws until then.
     */
    private static UpgradeManager instance;
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Result of the last successful non-development fetch, null before the first one. Listeners,
     * the isUpgrade... checks and the perform... shortcuts all read this value.
     */
    private AvailableUpgradeParts availableParts;
    private String currentUrl = DEFAULT_UPDATE_URL;
    private long checkInterval = DEFAULT_CHECK_INTERVAL;
    /**
     * These credentials go with AuthScope.ANY into a new credentials provider on every check and
     * download request.
     */
    public static final String HTTP_USERNAME = "<http-username>";
    public static final String HTTP_PASS = "<http-password>";

    /**
     * Reads the Advantik part from the last fetched answer, so getAvailableParts() must already be
     * non-null here; performUpgrade ignores a null part.
     */
    public void performAdvantikUpgrade(final JComponent owner) {
        getInstance().performUpgrade(owner, getInstance().getAvailableParts().getAdvantikPart());
    }

    /**
     * Does nothing when no fetch has yet filled availableParts.
     */
    public void performPartiesRegisterUpgrade(final JComponent owner) {
        if (getInstance().getAvailableParts() != null) {
            getInstance().performUpgrade(owner, getInstance().getAvailableParts().getPartiesRegisterPart());
        }
    }

    /**
     * The timer thread is a daemon, so it does not keep the JVM alive; the first check runs after
     * 10 seconds and then every checkInterval ms. Each call creates its own Timer.
     */
    public void start() {
        final Timer timer = new Timer("UpgradeManagerTimer", true);
        timer.schedule(new TimerTask() {
            public void run() {
                // Exceptions are swallowed because one escaping run() would end the Timer thread
                // and stop all later checks.
                try {
                    refreshFromUpgradeServer();
                } catch (Exception ignored) {
                }
            }
        }, 10000, checkInterval);
    }

    /**
     * True only after a fetch returned at least one part.
     */
    public boolean isUpgradeAvailable() {
        return availableParts != null && !availableParts.isEmpty();
    }

    public boolean isNewAdvantikVersionAvailable() {
        if (availableParts == null) {
            return false;
        }
        Version advantikVersion = availableParts.getAdvantikVersion();
        // Compares with the running Application.VERSION; a missing version in the reply counts as
        // no new version.
        return advantikVersion != null && advantikVersion.isGreaterThan(Application.VERSION);
    }

    public AvailableUpgradeParts getAvailableParts() {
        return availableParts;
    }

    /**
     * Fetches with the non-startup flag, so the block date and settings side effects run, then
     * tells listeners on the Swing event thread whether any parts are available.
     */
    public void refreshFromUpgradeServer() {
        Session session = HibernateUtils.createSession();
        try {
            // Passing 0 leaves the database version out of the query; otherwise the supported
            // database version is sent, presumably so the server can match parts to it.
            getNewestFromUpdateServer(mayUpgradeDatabase(session) ? 0 : DbInfo.getSupportedDbVersion());
        } finally {
            session.close();
        }

        // Listener callbacks are queued on the event thread because this method also runs on the
        // timer and worker threads.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (UpgradeManagerListener listener : listenerList.getListeners(UpgradeManagerListener.class)) {
                    listener.newUpgradesAvailable(availableParts != null && !availableParts.isEmpty());
                }
            }
        });
    }

    /**
     * Startup variant: the parts are built with a false flag and none of the post-fetch settings
     * updates run.
     */
    public AvailableUpgradeParts getNewestFromUpdateServerDuringStartup(int dbVersion) {
        return getNewestFromUpdateServer(dbVersion, true);
    }

    public AvailableUpgradeParts getNewestFromUpdateServer(int dbVersion) {
        return getNewestFromUpdateServer(dbVersion, false);
    }

    /**
     * Builds the request URI, runs it with a fresh client, validates and parses the XML, and
     * stores the result in availableParts. A network failure becomes UpgradeManagerException, a
     * non-200 status or a bad reply becomes UserException, and a read error becomes
     * RuntimeException. In development mode a bad reply yields an empty AvailableUpgradeParts that
     * is returned but not stored.
     */
    private AvailableUpgradeParts getNewestFromUpdateServer(int dbVersion, boolean isStartup) {
        LOG.info("Fetching newest version information from web server");
        Session session = HibernateUtils.createSession();

        try {
            HttpGet httpGet = new HttpGet(currentUrl);
            UpgradeRequestQueryStringBuilder queryString = new UpgradeRequestQueryStringBuilder(httpGet.getURI());
            // Only a positive version adds the database-version parameter; 0 asks without it.
            if (dbVersion > 0) {
                queryString.setDatabaseVersion(dbVersion);
            }
            httpGet.setURI(queryString.build());

            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(HTTP_USERNAME, HTTP_PASS));
            DefaultHttpClient client = new DefaultHttpClient();
            client.setCredentialsProvider(credentialsProvider);

            // Taken after setURI so the logged and reported address includes the query string.
            URI uri = httpGet.getURI();

            try {
                LOG.info("Using URL: " + uri);
                HttpResponse httpResponse;
                int statusCode;
                try {
                    httpResponse = client.execute(httpGet);
                    statusCode = httpResponse.getStatusLine().getStatusCode();

                } catch (IOException e) {
                    LOG.warn("Could not check for new updates on web server. Check your internet connection. " + e);
                    throw new UpgradeManagerException(
                            i18n("UpgradeManager.BrokenInternetConnection",
                                    "Could not check for new updates on web server. Check your internet connection."));
                }

                // Any status other than 200, redirects included, is treated as a failure.
                if (statusCode != HttpStatus.SC_OK) {
                    LOG.warn("Could not get newest version from webserver. Status code was " + statusCode);
                    throw new UserException(i18n("UpgradeManager.ErrorCheckingForNewUpgrades",
                            "Could not get information about new upgrades from webserver: Status Code was {0}", new Object[]{statusCode}));
                }

                InputStream in = httpResponse.getEntity().getContent();
                SAXReader reader = new SAXReader();
                // Set before read() so the parsed reply cannot pull in external entities or DTDs.
                disableExternalEntities(reader);
                Document response = reader.read(in);

                // Only a root element with a name other than parts is rejected; a reply that
                // passes this check is handed to AvailableUpgradeParts as is.
                if (response != null && response.getRootElement() != null && !response.getRootElement().getName().equals("parts")) {
                    LOG.warn("Could not get newest version from webserver. Response was incorrect. Root element was <" + response.getRootElement().getName() + ">");
                    if (Application.isDevelopmentMode()) {
                        return new AvailableUpgradeParts();
                    } else {
                        throw new UserException(i18n("UpgradeManager.InvalidXMLDocumentRetreived", "Could not check for new upgrades on webserver."));
                    }
                }

                // Stored before the side effects below, because updateBlockDate reads the field
                // rather than a parameter.
                availableParts = new AvailableUpgradeParts(response, !isStartup);
                if (availableParts.getAdvantikVersion() != null) {
                    LOG.info("Newest version is: " + availableParts.getAdvantikVersion());
                }

                // These steps need a working database and globals, so they are skipped during
                // startup.
                if (!isStartup) {
                    updateBlockDate(session);
                    BannedMgUsersInfoManager.manage(availableParts.getBannedMgUsersInfo());
                    handleTouristVoucherSetting(session);
                }
                return availableParts;

            } catch (IOException ex) {
                LOG.warn("Error getting newest version (url - " + uri + ")!", ex);
                throw new RuntimeException(ex);

            } catch (DocumentException e) {
                LOG.warn("Error getting newest version (url - " + uri + ")!", e);
                if (Application.isDevelopmentMode()) {
                    return new AvailableUpgradeParts();
                } else {
                    throw new UserException(i18n("UpgradeManager.InvalidXMLDocumentRetreived", "Could not check for new upgrades on webserver."));
                }
            } finally {
                // The client is per call, so its connection manager is shut down here on every
                // path, including the early development-mode return.
                httpGet.releaseConnection();
                client.getConnectionManager().shutdown();
            }

        } finally {
            session.close();
        }
    }

    /**
     * A parser that lacks a feature only causes a warning; parsing then goes on with its defaults.
     */
    private static void disableExternalEntities(SAXReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOG.warn("Could not disable external XML entities", e);
        }
    }

    private void handleTouristVoucherSetting(Session session) {
        // Tourist vouchers are always switched off
        boolean touristVouchersEnabled = false;
        // The wanted value is fixed at false, so the comparison only writes when the stored
        // setting is currently true.
        boolean currentSettingState = OrganizationUnitSettings.getInstance().isEdavkiBonInUse();
        if (touristVouchersEnabled != currentSettingState) {
            Transaction tx = session.beginTransaction();
            // The singleton settings object is loaded into this session so the save and commit run
            // in the same transaction.
            OrganizationUnitSettings organizationUnitSettings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
            organizationUnitSettings.setEdavkiBonInUse(touristVouchersEnabled);
            organizationUnitSettings.save(session);
            tx.commit();
        }
    }

    /**
     * Acts only when Globals exists and the reply reports VAT present or unpaid invoices. A block
     * date is set only if none exists and there are debts, and cleared only if one exists and
     * there are none; in every other case the stored date is left as is.
     */
    private void updateBlockDate(Session session) {
        OverdueInvoicesInfo overdueInvoicesInfo = availableParts.getOverdueInvoicesInfo();
        boolean isInDebts = overdueInvoicesInfo != null && !overdueInvoicesInfo.getOverdueInvoices().isEmpty();
        if (Globals.isInstantiated() && (availableParts.isVatExistsInQuasaraDb() || isInDebts)) {
            GlobalSettings globalSettings = GlobalSettings.getInstance(session);
            Date currentBlockDate = globalSettings.getBlockDate();
            if (currentBlockDate == null && isInDebts) {
                Globals.getInstance().setBlockDate(globalSettings, getNewBlockDate());
            } else if (currentBlockDate != null && !isInDebts) {
                Globals.getInstance().setBlockDate(globalSettings, null);
            }
        }
    }

    /**
     * Starts five days ahead and steps one day at a time until isWorkDay accepts the date. For
     * example, if today plus five falls on a day isWorkDay rejects, such as a Saturday, the next
     * day is tried, and so on until one passes.
     */
    private Date getNewBlockDate() {
        Date date = addDays(today(), 5);
        while (!isWorkDay(date)) {
            date = getNextDay(date);
        }
        return date;
    }

    /**
     * Fills the part's download directory file by file. Progress is counted across all files of
     * the part, so the callback sees one running total against the part size.
     */
    private void downloadNewFiles(DownloadCallBack downloadListener, UpgradePart upgradePart) throws IOException {
        Session session = HibernateUtils.createSession();

        try {
            // The long part size is cast to int, so the progress range holds for parts below about
            // 2 GB.
            downloadListener.setMaximumProgress((int) upgradePart.getSize());

            LOG.info("Downloading for part (" + upgradePart.getName() + ")");
            // mkdir creates only the last directory level; nested paths for single files are
            // created later in downloadFile.
            File dir = upgradePart.getPartDownloadDir();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();

            long downloadedBytes = 0;
            for (UpgradeFile upgradeFile : upgradePart.getFiles()) {
                // Each file keeps its relative path inside the part directory.
                File newFile = new File(dir.getPath(), upgradeFile.getFile().getPath());

                // Files already present locally are copied and add nothing to the downloaded-byte
                // count.
                if (upgradeFile.isLocalCopyAvailable()) {
                    FileUtils.copyFile(upgradeFile.getFile(), newFile);
                    continue;
                }

                // The returned total is fed into the next call so the progress keeps growing
                // across files.
                downloadedBytes = downloadFile(downloadListener, upgradePart, downloadedBytes, upgradeFile, newFile);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Downloads one file with its own authenticated request whose query names the server directory
     * and file name. It streams the body to disk, reports progress, and then checks the MD5 sum.
     * It returns downloadedBytes plus the bytes read, for example 1,000 bytes in plus a 4,096-byte
     * file gives 5,096 out.
     */
    private long downloadFile(DownloadCallBack downloadListener, UpgradePart upgradePart, long downloadedBytes, UpgradeFile upgradeFile, File newFile) throws IOException {
        HttpGet httpGet = new HttpGet(currentUrl);
        UpgradeRequestQueryStringBuilder uriBuilder = new UpgradeRequestQueryStringBuilder(httpGet.getURI());
        uriBuilder.setDownloadDir(upgradePart.getDirName(upgradeFile));
        uriBuilder.setDownloadFileName(upgradeFile.getFile().getName());
        httpGet.setURI(uriBuilder.build());

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(HTTP_USERNAME, HTTP_PASS));
        DefaultHttpClient client = new DefaultHttpClient();
        client.setCredentialsProvider(credentialsProvider);
        try {
            org.apache.http.HttpResponse response = client.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new UserException("Error connecting to upgrade server. Received http status code: " + statusCode);
            }

            byte[] buf = new byte[16384];

            BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
            try {

                // Creates any missing directories of the relative path before the stream opens.
                if (newFile.getParentFile() != null) {
                    //noinspection ResultOfMethodCallIgnored
                    newFile.getParentFile().mkdirs();
                }

                FileOutputStream out = new FileOutputStream(newFile);
                try {
                    int length;
                    // Reads in chunks of up to 16,384 bytes; each chunk is written, counted, and
                    // reported to the callback.
                    while ((length = in.read(buf, 0, buf.length)) != -1) {
                        out.write(buf, 0, length);
                        downloadedBytes += length;
                        // On cancel the request is aborted, which ends the stream; the resulting
                        // IOException reaches performUpgrade, which checks the cancel flag and
                        // returns quietly.
                        if (downloadListener.isCancelled()) {
                            LOG.info("Download cancelled by user.");
                            httpGet.abort();
                        }

                        downloadListener.updateProgress((int) downloadedBytes);
                    }
                } finally {
                    out.close();
                }

                LOG.info("New file downloaded (" + upgradeFile.getFile() + ")");
                // Compares the hex MD5 of the written file with the server value, so a cut-off or
                // corrupt download raises UserException after the file has been written.
                if (!getMD5SumHex(newFile).equals(upgradeFile.getMD5sum())) {
                    throw new UserException(i18n("UpgradeManager.ErrorCheckingNewFile",
                            "Downloaded files doesn't seems OK. This might occur due to internet connection failure."));
                }
            } finally {
                // The stream is closed only when the request was not aborted.
                if (!httpGet.isAborted())
                    in.close();
            }

        } finally {
            httpGet.releaseConnection();
        }
        return downloadedBytes;
    }

    /**
     * With checkOnly true the part runs a trial deploy; with false it really deploys. Both first
     * check that DOWNLOAD_DIR has room for the part size, and both turn IO errors into
     * UserException with translated text.
     */
    private void deployPart(UpgradePart upgradePart, DeployCallBack callBack, boolean checkOnly) {
        if (checkOnly) {
            LOG.info("Checking deploy (" + upgradePart.getName() + ")");
        } else {
            LOG.info("Deploying (" + upgradePart.getName() + ")");
        }

        try {
            if (!checkSufficientDiskSpace(DOWNLOAD_DIR, upgradePart.getSize())) {
                throw new UserException(i18n("UpgradeManager.NotEnoughDiskSpaceForDeploymentException",
                        "There is not enough disk space to deploy {0}!", new Object[]{upgradePart.getName()}));
            }

            // The progress callback is sized to the number of files the part still needs.
            callBack.setElementsNumber(upgradePart.getNecessaryFilesForUpgrade().size());
            if (checkOnly) {
                // A trial failure gets its own error that names the part, so the user knows which
                // part failed before anything was changed.
                try {
                    upgradePart.deploy(LOG, callBack, true);
                    LOG.info("Deploy of " + upgradePart.getName() + " successfully CHECKED.");
                } catch (IOException ex) {
                    LOG.error("Cannot deploy " + upgradePart.getName() + "!", ex);
                    throw new UserException(i18n("UpgradeManager.CannotDeploy",
                            "Cannot deploy {0}. Check log for details.", new Object[]{upgradePart.getName()}));
                }
            } else {
                upgradePart.deploy(LOG, callBack, false);
                LOG.info("Deploy of " + upgradePart.getName() + " successfully DONE.");
            }
        } catch (IOException ex) {
            // Reached from the real deploy; a failure here may come after some files were already
            // replaced.
            LOG.error("IOException while deploying " + upgradePart.getName() + "!", ex);
            throw new UserException(i18n("UpgradeManager.ErrorDeployingNewVersion",
                    "Cannot deploy new version. Perhaps your hard drive is full."));
        }
    }

    public void addListener(UpgradeManagerListener listener) {
        listenerList.add(UpgradeManagerListener.class, listener);
    }

    public void removeListener(UpgradeManagerListener listener) {
        listenerList.remove(UpgradeManagerListener.class, listener);
    }

    /**
     * Callers must have run init() first; there is no lazy creation.
     */
    public static UpgradeManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("UpgradeManager not initiliazed yet!");
        }
        return instance;
    }

    /**
     * A second call throws, so there is exactly one instance per JVM.
     */
    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("UpgradeManager already initialized!");
        }

        instance = new UpgradeManager();
    }

    public void performUpgrade(final JComponent owner, UpgradePart upgradePart) {
        if (upgradePart != null) {
            // Wrapped in an ArrayList because the worker's sortParts removes and adds items, which
            // the immutable singleton set would not allow.
            performUpgrade(owner, new ArrayList<UpgradePart>(Collections.singleton(upgradePart)));
        }
    }

    /**
     * Builds a progress dialog and starts a worker thread, then packs and shows the dialog. The
     * worker mutates upgradeParts and reports to the panel through the event thread. The
     * download-dir and disk-space checks run first, on the calling thread, and can throw
     * UserException before any dialog appears.
     */
    public void performUpgrade(final JComponent owner, final List<UpgradePart> upgradeParts) {
        final ProgressPanel progressPanel = new ProgressPanel();
        progressPanel.setBorder(CONTENT_PANE_BORDER);
        if (upgradeParts == null || upgradeParts.isEmpty()) {
            progressPanel.setTopLabelText(i18n("UpgradeManager.CheckingForNewVersion", "Checking for new version"));
        } else {
            progressPanel.setTopLabelText(i18n("UpgradeManager.DownloadingUpgrades", "Downloading upgrades"));
        }

        // The directory must exist before the free-space check below can measure it.
        createDownloadDir();
        checkDiskSpace(upgradeParts);
        final MgDialog dialog = new MgDialog(owner, i18n("UpgradeManager.Title", "Upgrade"), true, progressPanel);
        dialog.setResizable(true);
        // Cancel only hides the dialog; the worker sees the panel's cancelled flag and stops at
        // its next check.
        progressPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("Cancel".equals(e.getActionCommand())) {
                    dialog.setVisible(false);
                }
            }
        });

        new Thread() {
            public void run() {
                try {
                    // Moves the Advantik part to the end of the list, so it downloads and deploys
                    // last, and keeps it for the database-upgrade step.
                    UpgradePart advantikUpgradePart = sortParts(upgradeParts);

                    // Step one: every part is downloaded before any is checked, so a failed
                    // download leaves nothing deployed.
                    for (UpgradePart upgradePart : upgradeParts) {
                        try {
                            downloadPart(upgradePart);
                        } catch (IOException ioe) {
                            if (progressPanel.isCancelled()) {
                                return;
                            }
                            LOG.warn("IOException while downloading new version", ioe);
                            throw new UserException(i18n("UpgradeManager.ErrorDownloadingNewVersion",
                                    "There was an error downloading new version. Perhaps your hard drive if full."));
                        }

                        if (progressPanel.isCancelled()) {
                            return;
                        }
                    }

                    updateTopLabelText(i18n("UpgradeManager.DeployingUpgrade", "Deploying upgrade..."));
                    updateBottomLabelText(i18n("UpgradeManager.Checking", "Checking..."));

                    // Step two: a trial deploy of each part, still cancellable after every part.
                    for (UpgradePart upgradePart : upgradeParts) {
                        deployPart(upgradePart, new DeployCallBack(progressPanel), true);

                        if (progressPanel.isCancelled()) {
                            return;
                        }
                    }

                    LOG.info("advantikUpgradePart=" + advantikUpgradePart);
                    LOG.info("ImmediateDbUpgrade=" + Configuration.getBooleanProperty("ImmediateDbUpgrade", false));
                    // The database upgrade runs only for an Advantik part and only when the
                    // ImmediateDbUpgrade setting is true; it runs before the real deploy.
                    if (advantikUpgradePart != null && Configuration.getBooleanProperty("ImmediateDbUpgrade", false)) {
                        runDatabaseUpgrade(advantikUpgradePart);
                    }

                    // From here on the worker no longer checks for cancel, so the button is
                    // disabled to match.
                    disableCancel(progressPanel);

                    updateBottomLabelText(i18n("UpgradeManager.Unpacking", "Unpacking..."));
                    // Step three: the real deploy of all parts, in the sorted order.
                    for (UpgradePart upgradePart : upgradeParts) {
                        deployPart(upgradePart, new DeployCallBack(progressPanel), false);
                    }

                    // If any part needs a restart, the JVM exits with this fixed status code;
                    // otherwise the parts list is fetched again so listeners see what is left.
                    if (isRestartRequired(upgradeParts)) {
                        System.exit(59879);
                    } else {
                        refreshFromUpgradeServer();
                    }

                    dialog.dispose();

                } catch (RuntimeException ex) {
                    // The dialog is closed before the exception goes on, so a failure does not
                    // leave the progress window open.
                    dialog.dispose();
                    throw ex;
                }
            }

            // True as soon as any one part asks for a restart.
            private boolean isRestartRequired(List<UpgradePart> upgradeParts) {
                for (UpgradePart upgradePart : upgradeParts) {
                    if (upgradePart.isRestartRequired()) {
                        return true;
                    }
                }
                return false;
            }

            // Parts with nothing left to fetch are skipped and keep the current top label.
            private void downloadPart(UpgradePart upgradePart) throws IOException {
                Set<UpgradeFile> filesToDownload = upgradePart.getNecessaryFilesForUpgrade();
                if (!filesToDownload.isEmpty()) {
                    updateTopLabelText(i18n("UpgradeManager.DownloadingUpgrade", "Downloading upgrade ({0})",
                            new Object[]{upgradePart.getName()}));
                    downloadNewFiles(new MyDownloadCallBack(progressPanel), upgradePart);
                }
            }

            // Panel updates are queued on the event thread because this code runs on the worker
            // thread.
            private void updateTopLabelText(final String topLabelText) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        progressPanel.setTopLabelText(topLabelText);
                    }
                });
            }

            private void updateBottomLabelText(final String bottomLabelText) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        progressPanel.setBottomLabelText(bottomLabelText);
                    }
                });
            }

            private void disableCancel(final ProgressPanel progressPanel) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        progressPanel.setCancelEnabled(false);
                    }
                });
            }

        }.start();

        dialog.pack();
        // Widens the packed dialog by half, for example 400 pixels to 600, with the height
        // unchanged.
        dialog.setSize(new Dimension((int) (dialog.getSize().width * 1.5), dialog.getSize().height));
        dialog.setVisible(true);
    }

    /**
     * Runs the downloaded advantik.jar in a separate JVM in database-upgrade-only mode and waits
     * for it to finish. An IOException is only logged, so the upgrade goes on.
     */
    private void runDatabaseUpgrade(UpgradePart advantikUpgradePart) {
        LOG.info("Running database upgrade");

        // Uses the JVM that is running this code; if bin/java does not exist, the Windows name
        // java.exe is used instead.
        File javaBinDir = new File(System.getProperty("java.home"), "bin");
        File javaExecutable = new File(javaBinDir, "java");
        if (!javaExecutable.exists()) {
            javaExecutable = new File(javaBinDir, "java.exe");
        }
        File advantikJar = new File(advantikUpgradePart.getPartDownloadDir(), "advantik.jar");

        try {
            // This joined string is used only for the log line.
            String command = javaExecutable.getAbsolutePath() + " -jar " + advantikJar.getAbsolutePath() + " -port 9182 -dbupgradeonly";
            LOG.info("Executing command: " + command);
            // Arguments passed separately so paths containing spaces stay intact
            String[] commandArgs = {javaExecutable.getAbsolutePath(), "-jar", advantikJar.getAbsolutePath(),
                    "-port", "9182", "-dbupgradeonly"};
            // Standard error is merged into standard output so a single read loop can drain both
            // streams.
            Process process = new ProcessBuilder(commandArgs).redirectErrorStream(true).start();
            InputStream processOut = process.getInputStream();
            byte[] buf = new byte[4096];
            while (processOut.read(buf) != -1) {
                // output is drained so the child process cannot block
            }
            processOut.close();
            // Reached only after the output stream ends; the exit code is not checked.
            process.waitFor();
        } catch (IOException e) {
            LOG.warn("Cannot run database upgrade", e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the summed size of all parts against the free space in DOWNLOAD_DIR before anything
     * is downloaded.
     */
    private void checkDiskSpace(List<UpgradePart> upgradeParts) {
        if (!checkSufficientDiskSpace(DOWNLOAD_DIR, UpgradeUtils.calculateContentLength(upgradeParts))) {
            throw new UserException(i18n("UpgradeManager.NotEnoughDiskSpaceForDownloadException",
                    "There is not enough disk space to download upgrades!"));
        }
    }

    /**
     * The mkdirs result is ignored; only an exception, such as a security error, becomes a
     * UserException.
     */
    private void createDownloadDir() {
        try {
            if (!DOWNLOAD_DIR.exists()) {
                //noinspection ResultOfMethodCallIgnored
                DOWNLOAD_DIR.mkdirs();
            }
        } catch (Exception e) {
            throw new UserException(i18n("UpgradeManager.CantCreateDownloadDirException",
                    "Unable to create directory to store downloaded files!"));
        }
    }

    /**
     * Removes every AdvantikUpgradePart from the given list and appends only the last one found at
     * the end. It returns that part, or null when there is none. For example, the list [A,
     * advantik, B] becomes [A, B, advantik].
     */
    private UpgradePart sortParts(List<UpgradePart> upgradeParts) {
        UpgradePart advantikUpgradePart = null;
        Iterator itt = upgradeParts.iterator();
        while (itt.hasNext()) {
            UpgradePart upgradePart = (UpgradePart) itt.next();
            if (upgradePart instanceof AdvantikUpgradePart) {
                advantikUpgradePart = upgradePart;
                itt.remove();
            }
        }
        if (advantikUpgradePart != null) {
            upgradeParts.add(advantikUpgradePart);
        }
        return advantikUpgradePart;
    }

    // This method is used on CommandLine upgrade method
    public static void main(String[] args) throws IOException {
        // Command-line entry point: it parses flags, loads settings, fetches the part list,
        // downloads the Advantik part with console progress, and deploys it unless --downloadOnly
        // is given.
        List<String> list = Arrays.asList(args);
        if (list.contains("--help") || list.contains("-h") || list.contains("-help") || list.contains("/?")) {
            System.out.println("Usage: UpgradeManager                              (downloads and installs newest stable version)");
            System.out.println("Usage: UpgradeManager --devel                      (downloads newest development version)");
            System.out.println("Usage: UpgradeManager --stable --devel             (downloads newest stable or development version)");
            System.out.println("Usage: UpgradeManager --stable --devel --downloadOnly  (downloads newest stable or development version but does not install it)");
            return;
        }
        boolean includeStableVersions = list.isEmpty() || list.contains("--stable");
        // Installing is the default; --downloadOnly stops after the download.
        boolean install = !list.contains("--downloadOnly");


        DownloadCallBack callBack = new DownloadCallBack() {
            private long contentLength;

            public void setMaximumProgress(Integer maximumProgress) {
                contentLength = maximumProgress;
            }

            // Prints each progress step on a new line; for example, 3,000,000 bytes of 12,000,000
            // shows 25%.
            public void updateProgress(Integer progress) {
                System.out.print("\n" + getHumanReadableFileSize(progress) + " / " + getHumanReadableFileSize(contentLength) + " (" + 100L * progress / contentLength + "%)");
                System.out.flush();
            }

            public boolean isCancelled() {
                return false;
            }
        };

        final Properties props = new Properties();

        String stableUrl = null;
        // The value is the argument right after --url, which then replaces the server address for
        // both the check and the download.
        int stableUrlIndex = list.indexOf("--url");
        if (stableUrlIndex >= 0) {
            stableUrl = list.get(stableUrlIndex + 1);
            props.setProperty("upgrade.url", stableUrl);
        }

        // The database settings, as the program's other starts take them (default advantik.conf).
        int confIndex = list.indexOf("-conf");
        Application.loadProperties(confIndex >= 0 ? new File(list.get(confIndex + 1)) : null);

        // Must come before getInstance below, which throws otherwise.
        init();

        UpgradeManager manager = getInstance();
        if (stableUrl != null) {
            manager.currentUrl = stableUrl;
        }
        // Uses dbVersion 0, so no database version is sent, and the non-startup flag, so the
        // block-date and settings updates also run here.
        AvailableUpgradeParts availableParts = manager.getNewestFromUpdateServer(0);

        Version newestVersion = availableParts.getAdvantikVersion();
        System.out.println("Downloading version " + newestVersion + " ...");
        // Sets the address the downloads use: the --url value if one was given, otherwise the
        // default.
        getInstance().currentUrl = stableUrl != null ? stableUrl : DEFAULT_UPDATE_URL;
        UpgradePart upgradePart = availableParts.getAdvantikPart();
        // When the reply has no Advantik part, nothing is downloaded and only FINISHED is printed.
        if (upgradePart != null) {
            AdvantikUpgradePart advantikUpgradePart = (AdvantikUpgradePart) upgradePart;
            try {
                manager.downloadNewFiles(callBack, advantikUpgradePart);
            } catch (IOException e) {
                System.out.println("An Input/Output error occured during download. Please check there is enough disk space available.");
                return;
            }

            if (install) {
                System.out.println("\rExtracting...                              ");
                try {
                    // Deploys with a null callback, since there is no progress panel on the
                    // command line.
                    advantikUpgradePart.deploy(LOG, null, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        System.out.println("\rFINISHED!                                     ");
    }

    /**
     * Feeds the Swing progress panel. It limits updates to one per 100 ms, keeps a smoothed
     * download speed, and reads cancellation from the panel.
     */
    private static class MyDownloadCallBack implements DownloadCallBack {

        private long contentLength;
        private long downloadedBytes;
        /**
         * Smoothed speed; 0 means no sample yet.
         */
        private long bytesPerSecond;
        private long lastUpdateTimestamp;
        private ProgressPanel progressPanel;

        /**
         * The timestamp starts at creation, so the first time window begins when the download
         * starts.
         */
        public MyDownloadCallBack(ProgressPanel progressPanel) {
            this.progressPanel = progressPanel;
            lastUpdateTimestamp = System.currentTimeMillis();
        }

        public void setMaximumProgress(Integer maximumProgress) {
            contentLength = maximumProgress;
        }

        /**
         * The parameter shadows the field; the field holds the total at the last accepted update.
         */
        public void updateProgress(final Integer downloadedBytes) {
            long currentTime = System.currentTimeMillis();
            long timeDelta = currentTime - lastUpdateTimestamp;

            // Calls that come within 100 ms of the last accepted one are dropped, which limits the
            // work queued on the event thread.
            if (timeDelta > 100) {
                // For example, 40,000 new bytes over 200 ms give a sample of 40,000 * 1000 / 200 =
                // 200,000 bytes per second.
                long bytesDelta = downloadedBytes - this.downloadedBytes;

                // The first sample is taken as is; later ones are blended 90% old and 10% new, so
                // 100,000 and a sample of 200,000 give 110,000.
                if (bytesPerSecond == 0) {
                    bytesPerSecond = (bytesDelta * 1000) / timeDelta;
                } else {
                    double weight = 0.9;
                    bytesPerSecond = (long) (bytesPerSecond * weight +
                            (((bytesDelta * 1000) / timeDelta) * (1 - weight)));
                }

                this.downloadedBytes = downloadedBytes;
                lastUpdateTimestamp = currentTime;


                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        // The percent uses the cumulative byte count, for example 5,000,000 of
                        // 20,000,000 gives 25.
                        int percent = (int) (downloadedBytes * 100L / contentLength);
                        String progressText = FileUtils.getHumanReadableFileSize(downloadedBytes) + " / "
                                + FileUtils.getHumanReadableFileSize(contentLength) + " (" + (bytesPerSecond / 1024) + "kB/s)";

                        progressPanel.getProgressBar().setValue(percent);
                        progressPanel.setBottomLabelText(progressText);
                    }
                });
            }
        }

        /**
         * Mirrors the panel's flag, which the panel sets when its cancel action fires.
         */
        public boolean isCancelled() {
            return progressPanel.isCancelled();
        }
    }
}
