/*
 * Keeps an in-memory map from mobile device ID to every Android-type workstation. The map is
 * filled from the database when the single instance is built and again on refresh. Lookups that
 * miss are remembered as unknown device IDs, and a later reload drops any such ID that has since
 * been registered.
 */
package si.quasara.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.android.pos.service.AndroidDevicesRegister;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.common.hibernate.HibernateUtils;

public class AndroidDevicesRegisterImpl implements AndroidDevicesRegister {
  /**
   * Keyed by each workstation's mobile device ID; if two Android workstations share an ID, the one
   * read later replaces the earlier.
   */
  private Map<String, Workstation> devices;
  private static AndroidDevicesRegisterImpl instance;
  /**
   * Device IDs that failed isRegistered and have not turned up in a reload since.
   */
  private Set<String> unknownDeviceIds;

  private AndroidDevicesRegisterImpl() {
    devices = new HashMap<>();
    unknownDeviceIds = new HashSet<>();
    loadDevices();
  }

  private synchronized void loadDevices() {
    // Cleared first so workstations that were deleted or are no longer Android-type drop out; if
    // the query fails, the map stays empty or partly filled.
    devices.clear();
    Session session = HibernateUtils.createSession();
    try {
      for (Workstation device : WorkstationDAO.getInstance(session).findAll()) {
        if (device.getWorkstationType() == WorkstationType.ANDROID) {
          String deviceId = device.getMobileDeviceId();
          devices.put(deviceId, device);
          if (unknownDeviceIds.contains(deviceId)) {
            unknownDeviceIds.remove(deviceId);
          }
          // Done here while the session is still open, before finally closes it.
          device.loadFrequentlyUsedCollections();
        }
      }
    } finally {
      session.close();
    }
  }

  public static synchronized AndroidDevicesRegisterImpl getInstance() {
    if (instance == null) {
      instance = new AndroidDevicesRegisterImpl();
    }
    return instance;
  }

  @Override
  public synchronized boolean isRegistered(String deviceId) {
    boolean registered = devices.containsKey(deviceId);
    if (!registered) {
      unknownDeviceIds.add(deviceId);
    }
    return registered;
  }

  @Override
  public boolean isInventorySet(String deviceId) {
    Workstation device = getDevice(deviceId);
    return device != null && device.getDefaultInventory() != null;
  }

  @Override
  public boolean isEnabled(String deviceId) {
    Workstation device = getDevice(deviceId);
    return device != null && !device.isDisabled();
  }

  @Override
  public void refresh() {
    loadDevices();
  }

  @Override
  public Set<String> getUnknownDevices() {
    return Collections.unmodifiableSet(unknownDeviceIds);
  }

  @Override
  public synchronized Workstation getDevice(String deviceId) {
    return devices.get(deviceId);
  }
}
