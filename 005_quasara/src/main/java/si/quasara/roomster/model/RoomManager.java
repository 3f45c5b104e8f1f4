/*
 * Loads the room layout from rooms.properties and answers lookups between room numbers, device
 * addresses and COM ports. Each data line gives a room, its port and a hexadecimal device address.
 * Lines starting with # are skipped, and lines starting with - begin a new level. addRoom fills
 * four insertion-ordered maps and the level list during construction.
 */
package si.quasara.roomster.model;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import si.quasara.roomster.model.common.Level;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.device.DeviceAddressToComPortMapper;
import si.quasara.roomster.model.device.RoomNumberToDeviceMapper;

public class RoomManager implements RoomNumberToDeviceMapper, DeviceAddressToComPortMapper {

	private Map<RoomNumber, Integer> rooms = new LinkedHashMap<RoomNumber, Integer>();
	private Map<Integer, RoomNumber> deviceAddressToRoomNumberMap = new LinkedHashMap<Integer, RoomNumber>();
	private Map<Integer, String> comPorts = new LinkedHashMap<Integer, String>();
	private Map<String, List<Integer>> deviceAddresses = new LinkedHashMap<String, List<Integer>>();

	private List<Level> levels = new ArrayList<Level>();

	private static RoomManager instance;

	public RoomManager() {
		loadRooms();
	}

	/**
	 * The first level exists before reading, so rooms before any - line belong to it. Afterwards
	 * only the final level is dropped if empty, as after a trailing - line.
	 */
	private void loadRooms() {
		try {
			Level level = addLevel();
			BufferedReader in = new BufferedReader(new FileReader("rooms.properties"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.startsWith("#")) {
						continue;
					}
					if (line.startsWith("-")) {
						level = addLevel();
					}
					else {
						addRoom(level, line);
					}
				}
			}
			finally {
				in.close();
			}
			if (level.getRooms().isEmpty()) {
				removeLastLevel();
			}
		}
		catch (IOException e) {
			throw new RuntimeException("Could not load rooms.properties", e);
		}
	}

	private void addRoom(Level level, String line) {
		// A line such as 101=COM1,1A splits into room 101, port COM1 and address 0x1A, which is
		// 26. A line with fewer than three tokens makes nextToken throw NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(line, "=,");
		RoomNumber roomNumber = RoomNumber.valueOf(tokenizer.nextToken());
		String comPort = tokenizer.nextToken();
		Integer deviceAddress = Integer.parseInt(tokenizer.nextToken(), 16);

		// Both checks run before any map changes, so a duplicate aborts loading without a partial
		// entry.
		if (deviceAddressToRoomNumberMap.containsKey(deviceAddress)) {
			throw new RuntimeException("Duplicate device address " + Integer.toHexString(deviceAddress)
					+ " in rooms.properties");
		}
		if (rooms.containsKey(roomNumber)) {
			throw new RuntimeException("Duplicate room number " + roomNumber + " in rooms.properties");
		}

		rooms.put(roomNumber, deviceAddress);
		deviceAddressToRoomNumberMap.put(deviceAddress, roomNumber);
		comPorts.put(deviceAddress, comPort);
		getDeviceAddresses(comPort).add(deviceAddress);
		level.addRoom(roomNumber);
	}

	private Level addLevel() {
		Level level = new Level();
		levels.add(level);
		return level;
	}

	private void removeLastLevel() {
		levels.remove(levels.size() - 1);
	}

	public static RoomManager getInstance() {
		if (instance == null) {
			instance = new RoomManager();
		}
		return instance;
	}

	public List<RoomNumber> getRooms() {
		return new ArrayList<RoomNumber>(rooms.keySet());
	}

	public List<Level> getLevels() {
		return Collections.unmodifiableList(levels);
	}

	@Override
	public int roomNumberToDeviceAddress(RoomNumber roomNumber) {
		Integer address = rooms.get(roomNumber);
		// An unknown room yields address 0 rather than null.
		return address == null ? 0 : address;
	}

	@Override
	public RoomNumber deviceAddressToRoomNumber(int deviceAddress) {
		return deviceAddressToRoomNumberMap.get(deviceAddress);
	}

	@Override
	public String deviceAddressToComPort(int deviceAddress) {
		return comPorts.get(deviceAddress);
	}

	@Override
	public List<Integer> getDeviceAddresses(String comPort) {
		// The list is created and stored on first request, so asking for an unknown port adds an
		// empty entry. addRoom relies on this to group addresses by port.
		List<Integer> list = deviceAddresses.get(comPort);
		if (list == null) {
			list = new ArrayList<Integer>();
			deviceAddresses.put(comPort, list);
		}
		return list;
	}

	@Override
	public Collection<String> getComPorts() {
		// The set gives each port once, however many devices share it.
		return new HashSet<String>(comPorts.values());
	}
}
