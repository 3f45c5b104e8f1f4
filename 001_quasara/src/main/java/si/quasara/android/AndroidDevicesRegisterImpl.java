/*
 * Keeps an in-memory map from mobile device id to ANDROID workstation, loaded from the database
 * and reloaded when another node broadcasts a workstation update. Lookups read the current map
 * without touching the database. Ids that are asked about but not found are collected as unknown
 * devices, and an id leaves that set when a reload finds a matching workstation. The constructor
 * does the first load, and callers share one instance created lazily under synchronization.
 */
package si.quasara.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.android.pos.service.AndroidDevicesRegister;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.common.hibernate.HibernateUtils;

public class AndroidDevicesRegisterImpl implements AndroidDevicesRegister {

    private static AndroidDevicesRegisterImpl instance;

    /**
     * Volatile and replaced wholesale by loadDevices, never mutated after assignment, so readers
     * see either the complete old map or the complete new one.
     */
    private volatile Map<String, Workstation> devices = new HashMap<>();
    /**
     * Synchronized because request threads add to it through isRegistered while reloads remove
     * from it.
     */
    private Set<String> unknownDeviceIds = Collections.synchronizedSet(new HashSet<String>());

    private AndroidDevicesRegisterImpl() {
        loadDevices();
        BroadcastingSystem.getInstance().addListener(new BroadcastListener() {
            public void eventReceived(BroadcastEvent event) {
                // Events this node broadcast itself are ignored; only WORKSTATION_UPDATED events
                // from elsewhere trigger a reload.
                if(event.isMine())
                    return;
                if(event.getType() == BroadcastEventType.WORKSTATION_UPDATED) {
                    AndroidDevicesRegisterImpl.this.refresh();
                }
            }
        });
    }

    private void loadDevices() {
        Map<String, Workstation> loaded = new HashMap<>();
        Session session = HibernateUtils.createSession();
        try {
            for(Workstation device : WorkstationDAO.getInstance(session).findAll()) {
                if(device.getWorkstationType() == WorkstationType.ANDROID) {
                    String deviceId = device.getMobileDeviceId();
                    // If two ANDROID workstations share a mobile device id, the later one in
                    // findAll order overwrites the earlier.
                    loaded.put(deviceId, device);
                    if(unknownDeviceIds.contains(deviceId)) {
                        unknownDeviceIds.remove(deviceId);
                    }
                    // Loaded while the session is still open, because the session is closed in
                    // finally before readers use these workstations.
                    device.loadFrequentlyUsedCollections();
                }
            }
            // Published only after the loop finishes; if the query throws, the previous map stays
            // in place and the session is still closed.
            devices = loaded;
        } finally {
            session.close();
        }
    }

    public static synchronized AndroidDevicesRegisterImpl getInstance() {
        if(instance == null) {
            instance = new AndroidDevicesRegisterImpl();
        }
        return instance;
    }

    public boolean isRegistered(String deviceId) {
        boolean registered = devices.containsKey(deviceId);
        if(!registered) {
            // Records the miss so getUnknownDevices can report ids that were checked before a
            // workstation was configured for them.
            unknownDeviceIds.add(deviceId);
        }
        return registered;
    }

    public boolean isInventorySet(String deviceId) {
        Workstation device = getDevice(deviceId);
        // getDevice returns null for unregistered ids, so this method and isEnabled both return
        // false for them.
        return device != null && device.getDefaultInventory() != null;
    }

    public boolean isEnabled(String deviceId) {
        Workstation device = getDevice(deviceId);
        return device != null && !device.isDisabled();
    }

    public void refresh() {
        loadDevices();
    }

    public Set<String> getUnknownDevices() {
        // A read-only view of the live set, not a snapshot, so later additions and removals show
        // through it.
        return Collections.unmodifiableSet(unknownDeviceIds);
    }

    public Workstation getDevice(String deviceId) {
        return devices.get(deviceId);
    }

}
