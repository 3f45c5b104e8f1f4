/*
 * Keeps a protection timestamp in the global settings up to date from a remote check. start
 * schedules a background timer task that first runs after DELAY_SECONDS and then every
 * CHECK_INTERVAL, and each run calls refresh. refresh first stores the current date when the
 * settings were never initialized, then asks the server through checkOk. Only a 200 reply whose
 * first line is DATA_PROTECTED stamps the settings again with the current date. Every write goes
 * through update, which stores the data in GlobalSettings and then has Globals refresh its
 * settings.
 */
package si.quasara.blagajna.common.mainwindow;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.upgrade.UpgradeRequestQueryStringBuilder;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.MicroPosProtectionData;
import si.quasara.common.util.StreamUtils;

public class MicroPosProtectionDataUpdater {

    public static final Logger LOG = Logger.getLogger(MicroPosProtectionDataUpdater.class);
    /**
     * Period between runs: 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private static final long CHECK_INTERVAL = 2 * 60 * 60 * 1000; // 2 hours
    /**
     * Start delay in seconds; start multiplies it by 1000L, giving 30,000 ms as a long.
     */
    public static final int DELAY_SECONDS = 30;

    private static MicroPosProtectionDataUpdater instance;

    private MicroPosProtectionDataUpdater() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same one afterwards.
     */
    public static MicroPosProtectionDataUpdater getInstance() {
        if (instance == null) {
            instance = new MicroPosProtectionDataUpdater();
        }
        return instance;
    }

    public void start() {
        // The true flag makes the timer thread a daemon, so it does not keep the JVM running on
        // exit.
        Timer timer = new Timer("MicroPosProtectionDataUpdaterTimer", true);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // An exception escaping a TimerTask would end the Timer thread and cancel all
                // later runs, so everything is caught here.
                try {
                    refresh();
                } catch (Exception e) {
                    // Failures are ignored; the next scheduled run tries again
                }
            }

        }, DELAY_SECONDS * 1000L, CHECK_INTERVAL);

    }

    private void refresh() {
        // Seeding comes first so the settings hold a date even when the server cannot be reached.
        initIfNecessary();
        try {
            checkOk();
        } catch (IOException e) {
            // Server unreachable or bad response; ignored
        }
    }

    private void checkOk() throws IOException {
        String url = "http://updates.vendor.example/pos/protection.cgi";
        HttpGet httpGet = new HttpGet(url);
        UpgradeRequestQueryStringBuilder queryString = new UpgradeRequestQueryStringBuilder(httpGet
                .getURI());
        // Replaces the URI with the one the builder derives from the base address, carrying its
        // query string.
        httpGet.setURI(queryString.build());

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                "USERNAME", "PASSWORD"));

        DefaultHttpClient client = new DefaultHttpClient();
        client.setCredentialsProvider(credentialsProvider);

        HttpResponse httpResponse = client.execute(httpGet);

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Any other status counts as a failure; refresh swallows the IOException and the stored
        // date stays as it was.
        if (statusCode != 200) {
            throw new IOException("Status code: " + statusCode);
        }

        InputStream responseBodyAsStream = httpResponse.getEntity().getContent();
        String response = StreamUtils.readLine(responseBodyAsStream);
        // Only an exact match of the first line updates; any other text leaves the stored date
        // unchanged.
        if (response.equals("DATA_PROTECTED")) {
            update(new MicroPosProtectionData(new Date()));
        }
    }

    private boolean isConnectedToInternet() {
        try {
            URL url = new URL("http://www.google.com");
            url.openConnection();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private void initIfNecessary() {
        if (!GlobalSettings.getInstance().isMicroPosProtectionDataInitialized()) {
            update(new MicroPosProtectionData(new Date()));
        }
    }

    /**
     * The data is set in GlobalSettings before Globals.refreshGlobalSettings is called.
     */
    private void update(MicroPosProtectionData data) {
        GlobalSettings.getInstance().setMicroPosProtectionData(data);
        Globals.getInstance().refreshGlobalSettings();
    }

}
