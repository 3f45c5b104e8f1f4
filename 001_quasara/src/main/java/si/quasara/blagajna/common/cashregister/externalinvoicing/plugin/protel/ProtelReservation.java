/*
 * A Guest built from one reservation XML element. Each child element whose name matches a declared
 * or inherited field, ignoring case, and that has a first child, sets that field by reflection
 * after conversion by castValueToDesiredFieldType. Elements with no matching field are ignored,
 * and fields with no matching element stay null. The Guest methods map onto these fields.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.lang.reflect.Field;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.util.ReflectionUtils;

public class ProtelReservation extends ProtelEntity implements Guest {

	private Integer resNo;
	private Boolean blocked;
	private String room;
	private Integer mpeHotel;
	private Integer profile;
	private String salutation;
	private String firstName;
	private String lastName;
	private String companyName;
	private String groupName;
	private Date arrival;
	private Date departure;
	private String roomRate;
	private String notesRestaurant;
	private Money balance;
	private Money creditLimit;

	public ProtelReservation(Node reservationNode) {
		Node childNode;
		NodeList childNodes = reservationNode.getChildNodes();
		// Every field is checked against each child, so for example a ResNo element fills resNo.
		// Only the first child's node value is read, so an element whose first child is not text
		// yields that node's value rather than the text.
		for (int i = 0; i < childNodes.getLength(); i++) {
			childNode = childNodes.item(i);
			for (Field field : ReflectionUtils.getDeclaredOrInheritedFields(this.getClass())) {
				if (childNode.getNodeName().toLowerCase().equals(field.getName().toLowerCase())
						&& childNode.getFirstChild() != null) {
					String value = childNode.getFirstChild().getNodeValue();
					ReflectionUtils.setFieldValue(this, field.getName(), castValueToDesiredFieldType(field, value));
				}
			}
		}
	}

	public Integer getResNo() {
		return resNo;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public String getRoom() {
		return room;
	}

	public Integer getMpeHotel() {
		return mpeHotel;
	}

	public Integer getProfile() {
		return profile;
	}

	public String getSalutation() {
		return salutation;
	}

	@Override
	public String getFullName() {
		// A missing first or last name is printed as "null".
		return firstName + " " + lastName;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public String getCompanyName() {
		return companyName;
	}

	public String getGroupName() {
		return groupName;
	}

	public Date getArrival() {
		return arrival;
	}

	public Date getDeparture() {
		return departure;
	}

	public String getRoomRate() {
		return roomRate;
	}

	public String getNotesRestaurant() {
		return notesRestaurant;
	}

	public Money getBalance() {
		return balance;
	}

	public Money getCreditLimit() {
		return creditLimit;
	}

	@Override
	public String getReservationNumber() {
		// A null resNo becomes the string "null".
		return String.valueOf(getResNo());
	}

	@Override
	public String getRoomNumber() {
		return getRoom();
	}

	@Override
	public Date getArrivalDate() {
		return arrival;
	}

	@Override
	public Date getDepartureDate() {
		return departure;
	}

	/**
	 * Every reservation is reported as accepting charges; there is no check of balance or credit
	 * limit here.
	 */
	@Override
	public boolean acceptCharges() {
		return true;
	}
}
