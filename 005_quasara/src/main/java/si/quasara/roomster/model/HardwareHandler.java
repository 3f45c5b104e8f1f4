package si.quasara.roomster.model;

import si.quasara.roomster.model.booking.BookingManager;
import si.quasara.roomster.model.common.CardNumber;
import si.quasara.roomster.model.common.RoomNumber;
import si.quasara.roomster.model.device.DeviceController;
import si.quasara.roomster.model.device.DeviceControllerListener;

/**
 * HardwareHandler reacts to card insertion and removal events from the DeviceController. It keeps track of card
 * insertion and removal times in OccupancyManager. Within this process, it interacts with BookingManager to determine
 * if an inserted card belongs to a room and activates the respective room relay.
 */
public class HardwareHandler implements DeviceControllerListener {

	private static HardwareHandler instance;

	private RoomManager roomManager;
	private BookingManager bookingManager;
	private OccupancyManager occupancyManager;
	private DeviceController deviceController;

	public HardwareHandler(BookingManager bookingManager, OccupancyManager occupancyManager,
			DeviceController deviceController) {
		this.roomManager = RoomManager.getInstance();
		this.bookingManager = bookingManager;
		this.occupancyManager = occupancyManager;
		this.deviceController = deviceController;
		// Each new instance registers itself, so every call to configureInstanceWith adds another
		// listener to the controller.
		deviceController.addListener(this);
	}

	/**
	 * Polls every room's card reader for an inserted card and updates the occupancy accordingly.
	 */
	private void checkCardStatusOfEveryRoom() {
		// Only rooms with an accepted card count as occupied, so a rejected card that has
		// disappeared is not reported as removed here.
		for (RoomNumber roomNumber : roomManager.getRooms()) {
			CardNumber cardNumber = deviceController.getInsertedCard(roomNumber);
			if (cardNumber == null) {
				if (occupancyManager.isRoomOccupied(roomNumber)) {
					// The reader no longer holds the card, so the removal is logged under the
					// placeholder number "unknown".
					cardRemoved(roomNumber, CardNumber.valueOf("unknown"));
				}
			}
			else {
				cardInserted(roomNumber, cardNumber);
			}
		}
	}

	@Override
	public void cardInserted(RoomNumber roomNumber, CardNumber cardNumber) {
		boolean cardIsCorrect = bookingManager.isCardCurrentlyAssociatedWithRoom(cardNumber, roomNumber);
		// A wrong card is still recorded, as an incorrect insertion, but it leaves the relay
		// untouched.
		occupancyManager.cardInserted(cardNumber, roomNumber, cardIsCorrect);
		if (cardIsCorrect) {
			deviceController.switchRelayOn(roomNumber);
		}
	}

	@Override
	public void cardRemoved(RoomNumber roomNumber, CardNumber cardNumber) {
		occupancyManager.cardRemoved(cardNumber, roomNumber);
		// The relay is switched off on every removal, whether or not the card had been accepted.
		deviceController.switchRelayOff(roomNumber);
	}

	/**
	 * Replaces any earlier instance. It must run before getInstance, which otherwise throws.
	 */
	public static void configureInstanceWith(DeviceController deviceController) {
		instance = new HardwareHandler(BookingManager.getInstance(), OccupancyManager.getInstance(), deviceController);
	}

	public static HardwareHandler getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
				"Instance has not yet been configured. You must call configureInstanceWith() and supply a DeviceController");
		}
		return instance;
	}
}
