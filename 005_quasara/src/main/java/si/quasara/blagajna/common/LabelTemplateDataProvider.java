/*
 * Builds a key-sorted map of named values for one entity, which label templates read by name. A
 * static factory picks the concrete provider from the entity's class or from a LabelTemplateType.
 * Callers then pass the entity to setData, which clears the map and has the subclass refill it
 * through fillValueMap. After that, get, contains, isEmpty and getAvailableParameters read the
 * same map. fillCustomProperties is a helper that subclasses use to add user-defined properties
 * next to their own keys.
 */
package si.quasara.blagajna.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.dao.CustomPropertyTypeDAO;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.data.CustomPropertyTypeType;
import si.quasara.blagajna.common.data.LabelTemplateType;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.data.Entity;
import si.quasara.common.util.ImageUtils;

public abstract class LabelTemplateDataProvider<DATA extends Entity> {

	protected DATA data;

	/**
	 * A TreeMap, so getAvailableParameters lists the keys in alphabetical order.
	 */
	protected SortedMap<String, Object> valueMap = new TreeMap<String, Object>();

	protected Session session;
	
	/**
	 * Extra object passed to setData for fillValueMap to use. The one-argument setData resets it
	 * to null.
	 */
	protected Object custom;

	public LabelTemplateDataProvider(Session session) {
		this.session = session;
	}

	public static LabelTemplateDataProvider newDataProviderForEntity(Entity entity, Session session) {
		return newDataProviderForEntity(entity, session, false);
	}
	
	@SuppressWarnings("rawtypes")
	public static LabelTemplateDataProvider newDataProviderForEntity(Entity entity, Session session,
			boolean provideOnlyText) {
		// Only CatalogProduct, Party and OrderLine are accepted. A null entity fails every
		// instanceof test and then throws NullPointerException at getClass in the last branch.
		if (entity instanceof CatalogProduct) {
			return newDataProviderForType(LabelTemplateType.PRODUCT, session, provideOnlyText);
		} else if (entity instanceof Party) {
			return newDataProviderForType(LabelTemplateType.PARTY, session, provideOnlyText);
		} else if (entity instanceof OrderLine) {
			return newDataProviderForType(LabelTemplateType.ORDER_LINE, session, provideOnlyText);
		} else {
			throw new IllegalArgumentException("Cannot create a data provider for " + entity.getClass().getName());
		}
	}

	public static LabelTemplateDataProvider newDataProviderForType(LabelTemplateType type, Session session) {
		return newDataProviderForType(type, session, false);
	}
	
	/**
	 * provideOnlyText reaches only the product provider; the party and order-line providers are
	 * built without it.
	 */
	public static LabelTemplateDataProvider newDataProviderForType(LabelTemplateType type, Session session,
			boolean provideOnlyText) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		} else if (type == LabelTemplateType.PRODUCT) {
			return new CatalogProductLabelTemplateDataProvider(session, provideOnlyText);
		} else if (type == LabelTemplateType.PARTY) {
			return new PartyLabelTemplateDataProvider(session);
		} else if (type == LabelTemplateType.ORDER_LINE) {
			return new OrderLineLabelTemplateDataProvider(session);
		} else {
			// Any other LabelTemplateType constant ends up here.
			throw new IllegalStateException("Type not supported");
		}
	}

	public final void setData(DATA data) {
		setData(data, null);
	}

	/**
	 * The fields are set before the refill so that fillValueMap sees the new entity. The clear
	 * stops keys left by the previous entity from surviving when the new one has fewer values.
	 */
	public final void setData(DATA data, Object custom) {
		this.data = data;
		this.custom = custom;
		valueMap.clear();
		fillValueMap();
	}
	
	protected abstract void fillValueMap();

	public final List<String> getAvailableParameters() {
		// Returns a new list, so callers may change it without affecting the map.
		return new ArrayList<String>(valueMap.keySet());
	}

	public final boolean isEmpty() {
		return valueMap.isEmpty();
	}

	public final Object get(String key) {
		return valueMap.get(key);
	}

	public final boolean contains(String key) {
		return valueMap.containsKey(key);
	}

	/**
	 * Every custom property type defined for targetType gets a lowercased key. Each actual
	 * property stores its value under its type's name and strikes that type off the list, and any
	 * type left over gets an empty string. Image properties become an image, or "" when there are
	 * no bytes. Other values go through String.valueOf, so a null value becomes "null". With a
	 * null set, each type gets a placeholder instead: type "Weight" gives key "weight" with value
	 * "(weight)".
	 */
	protected void fillCustomProperties(CustomPropertyTargetType targetType, Set<CustomProperty> customProperties) {
		// Copied into a HashSet so the removals below leave the DAO result alone. Removal depends
		// on CustomPropertyType equality matching each property's type.
		Set<CustomPropertyType> types = new HashSet<CustomPropertyType>(
				CustomPropertyTypeDAO.getInstance(session).find(targetType));
		if (customProperties != null) {
			for (CustomProperty property : customProperties) {
				if (property.getType().getType() == CustomPropertyTypeType.IMAGE) {
					byte[] bytes = property.getImage();
					valueMap.put(property.getType().getName().toLowerCase(),
							bytes == null ? "" : ImageUtils.getImage(bytes));
				} else {
					valueMap.put(property.getType().getName().toLowerCase(), String.valueOf(property.getValue()));
				}
				types.remove(property.getType());
			}
			for (CustomPropertyType type : types) {
				valueMap.put(type.getName().toLowerCase(), "");
			}
		} else {
			for (CustomPropertyType type : types) {
				valueMap.put(type.getName().toLowerCase(), "(" + type.getName().toLowerCase() + ")");
			}
		}
	}

}
