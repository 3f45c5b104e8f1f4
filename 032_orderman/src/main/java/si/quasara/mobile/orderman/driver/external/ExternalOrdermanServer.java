/*
 * Runs the device driver as a separate process and talks to it over its standard streams. The
 * constructor checks the configuration, takes a lock file beside the driver and builds a
 * three-part command line; on any failure it records a negative code in the status and stops.
 * start registers a shutdown hook and launches the process through restart. After that,
 * readCommand reads lines from the driver and sendCommand writes "sendtele" lines to it. The
 * driver field and the driverShutdown flag are shared with OrdermanShutdown, which blocks further
 * restarts at JVM exit.
 */
package si.quasara.mobile.orderman.driver.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServer;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.OutputCommand;

/**
 * Orderman kot zunanji proces (program).
 */
public class ExternalOrdermanServer extends OrdermanServer {
    
    private static final Logger LOG = Logger.getLogger(ExternalOrdermanServer.class);
    
    /**
     * Status orderman server (inicializacija) za prikaz pri prijavi na blagajno.
     */
    private Status serverStatus = new Status();
    /**
     * Podatki o ukazni vrstici zagona zunanjega procesa.
     */
    private String[] cmdarray = new String[3];
    public static boolean DEBUG = false;
    
    /**
     * Holds the current driver process, which is null until restart first succeeds; it is
     * destroyed before each relaunch and by the shutdown hook.
     */
    public Process driver;
    /**
     * OrdermanShutdown sets this flag; once it is true, restart refuses to launch a new process.
     */
    public boolean driverShutdown;
    
    private BufferedReader input;
    private PrintWriter output;
    
    public ExternalOrdermanServer() {
        
        // orderman driver file
        String orderman_driverpath = Configuration.getProperty("orderman.driverpath");
        // Each check below either fills one slot of cmdarray or stops the constructor with its own
        // code: -1 and -2 for the driver path, -10 for the lock, -3 to -5 for the device, and -6
        // and -7 for the baud rate. After a failure the remaining slots stay null.
        if (orderman_driverpath == null) {
            serverStatus.statusCode = -1;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.MissingOrdermanDriverpath",
                    "Error in advantik.conf file: missing setting orderman.driverpath");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        orderman_driverpath = orderman_driverpath.trim();
        File orderman_driverpath_file = new File(orderman_driverpath);
        if (!orderman_driverpath_file.exists()) {
            serverStatus.statusCode = -2;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.OrdermanDriverpathFileNotFound",
                    "Error in advantik.conf file: setting orderman.driverpath is set to non-existing file.");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        cmdarray[0] = orderman_driverpath;
        
        // Lock the driver
        File driverLock = new File(orderman_driverpath_file.getAbsolutePath() + ".lock");
        if (driverLock.exists()) {
            serverStatus.statusCode = -10;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.LockErrorFileAlreadyExists",
                    "Lock error: .lock file already exists, Orderman driver ") + orderman_driverpath + I18n.i18n("OrdermanExternalOrdermanServer.IsAlreadyInUse", "is already in use");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        try {
            // deleteOnExit is registered once this instance has created the lock, so the lock is
            // removed at any normal JVM exit. The lock is taken before the device and baud checks,
            // so later failures still hold it until exit.
            if (!driverLock.createNewFile()) {
                serverStatus.statusCode = -10;
                serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.LockErrorFileAlreadyExists",
                        "Lock error: .lock file already exists, Orderman driver ") + orderman_driverpath + I18n.i18n("OrdermanExternalOrdermanServer.IsAlreadyInUse", "is already in use");
                LOG.fatal(serverStatus.statusText);
                return;
            }
            driverLock.deleteOnExit();
        } catch (IOException e) {
            serverStatus.statusCode = -10;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.CanNotCreateNewLockFile",
                    "Lock error: can not create new .lock file");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        
        // orderman device file
        String orderman_device = Configuration.getProperty("orderman.device");
        if (orderman_device == null) {
            serverStatus.statusCode = -3;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.MissingSettingOrdermanDevice",
                    "Error in advantik.conf: missing setting orderman.device");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        File df = new File(orderman_device.trim());
        if (!df.exists()) {
            serverStatus.statusCode = -4;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.OrdermanDeviceFile",
                    "Error in advantik.conf: orderman.device: file") + " " + orderman_device + " " + I18n.i18n("OrdermanExternalOrdermanServer.DoesNotExist","does not exist");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        if (!(df.canRead() && df.canWrite())) {
            serverStatus.statusCode = -5;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.AdvantikDoesNotHaveSystemRights",
                    "Error: Advantik does not have system rights to access the file") + " " + orderman_device;
            LOG.fatal(serverStatus.statusText);
            return;
        }
        cmdarray[1] = "--device=" + df.getPath();
        
        // orderman baud rate
        String brate = Configuration.getProperty("orderman.baudRate");
        if (brate == null) {
            serverStatus.statusCode = -6;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.MissingSettingBaudRate",
                    "Error in advantik.conf: missing setting orderman.baudRate");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        // Only these four exact strings are accepted. The value is not trimmed, so "19200 " with a
        // trailing space fails with -7.
        for (String s : new String[] {"19200", "38400", "57600", "115200"}) {
            if (s.equals(brate)) {
                cmdarray[2] = "--baudRate=" + brate;
            }
        }
        if (cmdarray[2] == null) {
            serverStatus.statusCode = -7;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.SettingBaudRateIsNotCorrect",
                    "Error in advantik.conf: setting orderman.baudRate is not correct");
            LOG.fatal(serverStatus.statusText);
            return;
        }
        
        // print the command line:
        for (String s : cmdarray) {
            LOG.info("Command: " + s);
        }
        
        // delete previous log files if existing
        File f = new File("logComm.txt");
        if (f.exists()) {
            f.delete();
        }
        f = new File("logFunc.txt");
        if (f.exists()) {
            f.delete();
        }
    }
    
    /**
     * Z ukazno vrstico.
     */
    @Override
    protected boolean start() {
        // register a shutdown hook
        Runtime.getRuntime().addShutdownHook(new OrdermanShutdown(this));
        // The hook is added before launching, so a JVM exit after a successful start destroys the
        // driver; each call to start adds another hook.
        return restart();
    }
    
    @Override
    public void stop() {
        LOG.info("OrdermanServer stopping..");
        // stop does not set driverShutdown, so restart can still relaunch the driver afterwards.
        unloadDriver();
        CommandQueue.getInstance().stopQueue();
    }
    
    @Override
    public boolean restart() {
        // After the shutdown hook has run, no new process is started, so a reconnect attempt
        // during JVM exit returns false.
        if (driverShutdown) {
            return false;
        }
        LOG.info("Starting orderman internal: " + cmdarray[0]);
        // Any previous process is destroyed first, so at most one driver started by this instance
        // runs at a time.
        unloadDriver();
        try {
            // Any exception from exec or from setting up the streams is reported as status -8 and
            // overwrites the earlier code. This includes the exception raised by a null slot left
            // behind when the constructor failed.
            driver = Runtime.getRuntime().exec(cmdarray);
            // Both streams use US-ASCII, so characters outside ASCII are replaced when written and
            // read.
            input = new BufferedReader(new InputStreamReader(driver.getInputStream(), "US-ASCII"));
            output = new PrintWriter(new OutputStreamWriter(driver.getOutputStream(), "US-ASCII"));
            return true;
        } catch (Exception ex) {
            serverStatus.statusCode = -8;
            serverStatus.statusText = I18n.i18n("OrdermanExternalOrdermanServer.SystemErrorWhenStartingOrdermanDriver",
                    "System error when starting Orderman driver:") + ex.getMessage();
            LOG.fatal(serverStatus.statusText);
            return false;
        }
    }
    
    @Override
    public boolean isShuttingDown() {
        return this.driverShutdown;
    }
    
    private void unloadDriver() {
        if (driver != null) {
            driver.destroy();
        }
    }
    
    @Override
    public Status getStatus() {
        return this.serverStatus;
    }
    
    @Override
    public void closeInput() throws IOException {
        this.input.close();
    }
    
    @Override
    public String readCommand() throws IOException {
        // Returns one line from the driver's standard output, or null once the process has closed
        // it.
        return this.input.readLine();
    }
    
    @Override
    public void sendCommand(OutputCommand outputCommand, String datagram) throws IOException {
        // Writes one line made of "sendtele", the device ID, the type's hex code and the datagram;
        // device 3 with a screen instruction gives "sendtele 3 10 " followed by the datagram. The
        // flush pushes it to the process at once.
        output.println("sendtele " + outputCommand.ordermanID
            + " " + outputCommand.outputCommandType.instructionCode + " " + datagram);
        output.flush();
    }
    
}
