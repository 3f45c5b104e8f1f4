/*
 * Base class for settings kept in a properties file under the "internal" folder of the Mediator
 * user directory. The file is loaded lazily on first access and written back asynchronously. Each
 * setProperty call marks the instance dirty, and one static background thread shared by all
 * subclasses records a deadline SAVE_DELAY ms ahead for it. A later change pushes that deadline
 * back, so a burst of changes ends in a single write. Subclasses supply the file name and a
 * version string, and a file whose stored version differs is ignored.
 */
package si.quasara.blagajna.common;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.user.data.InternalUserProperties;

/**
 * Automatically saved properties.
 */
public abstract class AutoSavedProperties {

    /**
     * Every subclass logs under the InternalUserProperties category.
     */
    public static final Logger LOG = Logger.getLogger(InternalUserProperties.class);

    private static final long SAVE_DELAY = 250;
    /**
     * The SaveThread constructor starts the thread, so the shared saver runs as soon as this class
     * is initialised.
     */
    private static SaveThread saveThread = new SaveThread();

    private Properties properties;
    /**
     * Static, so the failure dialog appears at most once for all instances together.
     */
    private static boolean cannotSaveWarningShown = false;

    public AutoSavedProperties() {
    }

    protected Properties getProperties() {
        if(properties == null) {
            loadProperties();
        }
        return properties;
    }

    private void loadProperties() {
        properties = new Properties();
        // The current version is put in first, so a missing or rejected file is rewritten with a
        // valid version on the next save.
        properties.put("version", getVersion());

        try {
            File propertiesFile = getPropertiesFile();
            FileInputStream in = new FileInputStream(propertiesFile);

            try {
                Properties loadingProps = new Properties();
                loadingProps.load(in);
                // A stored version that does not match exactly drops all loaded entries; the next
                // save then overwrites the file with only the current settings.
                if (getVersion().equals(loadingProps.getProperty("version"))) {
                    properties.putAll(loadingProps);
                    LOG.debug("Loaded internal properties");
                } else {
                    LOG.warn(propertiesFile + " version invalid. Properties "+
                            "will not be loaded!");
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException ex) {
            // file does not exist, will be created on the first save operation
        } catch (Exception ex) {
            // Any other read failure is only logged, and the instance carries on with just the
            // version entry.
            LOG.error("Cannot read user properties file " + getPropertiesFile() +
                    ". Check file permissions!", ex);
        }
    }

    public void setProperty(String name, String value) {
        LOG.debug("Setting property value: " + name + " = " + value);
        // A null value removes the key, and that removal is saved like any other change.
        if(value == null) {
            getProperties().remove(name);
        } else {
            getProperties().setProperty(name, value);
        }
        markDirty();
    }

    protected void markDirty() {
        saveThread.addToSaveQueue(this);
    }

    public String getProperty(String name) {
        return getProperties().getProperty(name);
    }

    public String removeProperty(String name) {
        String value = getProperty(name);
        // The cast routes the call through the Object overload, which passes a null String on and
        // so removes the key.
        setProperty(name, (Object) null);
        return value;
    }

    public void setProperty(String name, Object value) {
        setProperty(name, value == null ? null : value.toString());
    }

    protected abstract String getPropertiesFileName();
    protected abstract String getVersion();

    protected boolean propertyExists(String name) {
        return getProperties().containsKey(name);
    }

    protected File getPropertiesFile() {
        String filename = getPropertiesFileName();
        File dir = new File(Mediator.getInstance().getUserDir(), "internal");
        return new File(dir, filename);
    }

    /**
     * Runs on the save thread while it holds the save-queue lock, and writes the already loaded
     * properties field.
     */
    protected void saveProperties() {
        File file = getPropertiesFile();

        LOG.debug("Saving properties to file " + file);
        // Creates the internal folder on the first save, as loadProperties expects when the file
        // is missing.
        file.getParentFile().mkdirs();

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                properties.store(fos, "Do not modify this file!");
            } finally {
                fos.close();
            }
        } catch(IOException ex) {
            LOG.error("Cannot save user properties to file " + file + ". Check file permissions!", ex);
            if(!cannotSaveWarningShown) {
                cannotSaveWarningShown = true;
                // The dialog is posted to the Swing event thread because this method runs on the
                // background save thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null,
                                I18n.i18n("InternalUserProperties.CannotSaveWarning.Text", "Cannot save user properties. Check log for details."),
                                I18n.i18n("InternalUserProperties.CannotSaveWarning.Title", "Error saving user properties"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                });
            }
        }
    }

    private static class SaveThread extends Thread {

        /**
         * Maps each dirty instance to the time in milliseconds after which it should be saved; the
         * map's own monitor guards every access.
         */
        private final Map<AutoSavedProperties, Long> saveMap = new HashMap<AutoSavedProperties, Long>();

        public SaveThread() {
            super("InternalUserProperties.SaveThread");
            start();
        }

        @Override
        public void run() {
            while(true) {
                try {
                    // Polls every 125 ms, so a save happens roughly 250 to 375 ms after the last
                    // change to an instance.
                    Thread.sleep(SAVE_DELAY / 2);
                } catch (InterruptedException e) {
                    // ignore
                }

                // Saves happen while this lock is held, so a markDirty call made during a file
                // write waits until the write ends.
                synchronized(saveMap) {
                    if(saveMap.isEmpty()) {
                        continue;
                    }

                    long now = System.currentTimeMillis();
                    Iterator<Map.Entry<AutoSavedProperties, Long>> iterator = saveMap.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry<AutoSavedProperties, Long> entry = iterator.next();
                        // Only entries past their deadline are saved and removed; the others wait
                        // for a later poll.
                        if(entry.getValue() < now) {
                            entry.getKey().saveProperties();
                            iterator.remove();
                        }
                    }
                }
            }
        }

        public void addToSaveQueue(AutoSavedProperties properties) {
            synchronized(saveMap) {
                // put replaces any earlier deadline, so an instance that keeps changing more often
                // than every 250 ms keeps putting off its save.
                saveMap.put(properties, System.currentTimeMillis() + SAVE_DELAY);
            }
        }
    }
}
