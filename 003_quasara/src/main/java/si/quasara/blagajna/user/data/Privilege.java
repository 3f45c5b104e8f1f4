/*
 * Defines a fixed tree of access rights as public static constants, each with a unique integer id,
 * an optional parent and a rule that decides whether it is shown. Each constant goes through the
 * private constructors. They register it in an id-to-privilege map and link it to its parent
 * through BiDirAssocUtils. The static block at the end then reflects over the public fields,
 * records each constant's field name and collects every constant into ALL_PRIVILEGES. Names and
 * descriptions are looked up through I18n with keys built from that field name, and visibility is
 * computed on each isVisible call from settings. Static initialization runs top to bottom, so the
 * registry map, the default resolver and every parent must be declared above any constant that
 * uses them.
 */
package si.quasara.blagajna.user.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.BiDirAssocUtils;
import si.quasara.common.data.Data;
import si.quasara.common.i18n.I18n;

/**
 * Extends Data, whose getOneToManyBiDirAwareList backs getChildPrivileges. The registered
 * constants are built only by the private constructors during class initialization. The protected
 * no-argument constructor is the only other way in, and it registers nothing in the id map.
 */
public class Privilege extends Data {
	
	private static final Logger LOG = Logger.getLogger(Privilege.class);
	
	/**
	 * One shared resolver for every constant built with the four-argument constructor; it answers
	 * true on every call, so those privileges are visible in every configuration. It is declared
	 * above the constants so that it is already assigned when the first one is constructed. Even
	 * if it were null at that point, isVisible would still return true because of its null check.
	 */
	private static final PrivilegeVisibilityResolver	DUMMY_PRIVILEGE_VISIBILITY_RESOLVER	= new PrivilegeVisibilityResolver() {
																						
																						@Override
																						public boolean isVisible() {
																							return true;
																						}
																					};
	
	/**
	 * Private single-method interface, so only this class can supply resolvers, through the
	 * anonymous classes and lambdas in the declarations below. Resolvers run only when isVisible
	 * is called, never while the constants are being built, so the settings singletons they read
	 * are not touched during class initialization.
	 */
	private interface PrivilegeVisibilityResolver {
		
		boolean isVisible();
	}
	
	/**
	 * Resolver installed by the constructor that takes a module: visibility follows whether
	 * GlobalSettings reports that module as enabled. It is a non-static inner class, so each
	 * instance also holds a reference to the Privilege whose constructor created it, which is why
	 * it can only be created inside an instance constructor and not in a static field initializer.
	 */
	private class ModuleBasedPrivilegeVisibilityResolver implements PrivilegeVisibilityResolver {
		
		/**
		 * Module tested on every isVisible call. It is set once in the constructor and never
		 * changed afterwards.
		 */
		private AdvantikModule	advantikModule;
		
		public ModuleBasedPrivilegeVisibilityResolver(AdvantikModule advantikModule) {
			this.advantikModule = advantikModule;
		}
		
		@Override
		public boolean isVisible() {
			// Reads the global setting on each call instead of caching it, so enabling or
			// disabling the module changes the answer on the next call without rebuilding any
			// constant.
			return GlobalSettings.getInstance().isModuleEnabled(advantikModule);
		}
	}
	
	/**
	 * Registry from id to constant, written by the main constructor and read by getPrivilege. It
	 * must stay above the first constant. Static fields initialize in textual order, and a map
	 * still null at that point would make the first constructor call throw a NullPointerException,
	 * which the JVM reports as ExceptionInInitializerError, leaving the class unusable.
	 */
	private static final Map<Integer, Privilege>	privileges							= new HashMap<Integer, Privilege>();
	
	// Application
	public static final Privilege					APPLICATION							= new Privilege(
																								13,
																								null,
																								I18n.i18n("Privilege.APPLICATION.Name",
																										"Application"),
																								I18n.i18n("Privilege.APPLICATION.Description",
																										"application"));
	
	/**
	 * Child of APPLICATION, the only constant here whose parent is null. A qualified reference
	 * like Privilege.APPLICATION compiles even when it names a constant declared further down, but
	 * during initialization it would then read null and silently make this constant a root. So
	 * each parent must be declared above its children, as it is here.
	 */
	public static final Privilege					POS									= new Privilege(
																								131,
																								Privilege.APPLICATION,
																								I18n.i18n("Privilege.POS.Name",
																										"Cash Register"),
																								I18n.i18n("Privilege.POS.Description",
																										"cr"));
	
	// Cash Register
	public static final Privilege					SALE								= new Privilege(
																								13101,
																								Privilege.POS,
																								I18n.i18n("Privilege.SALE.Name",
																										"Sale"),
																								I18n.i18n("Privilege.SALE.Description",
																										"sale"));
	
	/**
	 * makeUnsaveable returns the same instance, which is what lets it be chained onto the
	 * constructor inside a field initializer. Six constants are flagged this way, and each of them
	 * is a grouping node whose children follow right after it; here they are BEGIN_SALE, END_SALE
	 * and END_SALE_DESPITE_CLOCKED_IN_USERS.
	 */
	public static final Privilege					BEGIN_END_SELLING					= new Privilege(14532,
																								Privilege.POS,
																								I18n.i18n(
																										"Privilege.BEGIN_END_SELLING.Name",
																										"Begin/end selling"),
																								I18n.i18n(
																										"Privilege.BEGIN_END_SELLING.Description",
																										"Begin and end selling")).makeUnsaveable();
	
	/**
	 * Its parent is BEGIN_END_SELLING rather than POS, so in the parent/child links set up by
	 * setParentPrivilege the grouping node sits between POS and this entry.
	 */
	public static final Privilege					BEGIN_SALE							= new Privilege(13109,
																								Privilege.BEGIN_END_SELLING,
																								I18n.i18n(
																										"Privilege.BEGIN_SALE.Name",
																										"Begin Sale"),
																								I18n.i18n(
																										"Privilege.BEGIN_SALE.Description",
																										"beginSale"));
	
	/**
	 * The id must differ from every other constant's id. The main constructor throws a
	 * RuntimeException on the second use of any id, and because this happens during static
	 * initialization, the class then fails to load and every later use of Privilege fails too.
	 */
	public static final Privilege					END_SALE							= new Privilege(
																								13110,
																								Privilege.BEGIN_END_SELLING,
																								I18n.i18n("Privilege.END_SALE.Name",
																										"End Sale"),
																								I18n.i18n("Privilege.END_SALE.Description",
																										"endSale"));
	
	/**
	 * A sibling of END_SALE under BEGIN_END_SELLING, not its child. Its parentPrivilege is the
	 * grouping node, so anything walking the tree sees the two rights side by side.
	 */
	public static final Privilege					END_SALE_DESPITE_CLOCKED_IN_USERS	= new Privilege(
																								1311001,
																								Privilege.BEGIN_END_SELLING,
																								I18n.i18n("Privilege.END_SALE_DESPITE_CLOCKED_IN_USERS.Name",
																										"End Sale even if there are still clocked in users"),
																								I18n.i18n("Privilege.END_SALE_DESPITE_CLOCKED_IN_USERS.Description",
																										"User with this privilege is allowed to end sales even though there are still users who are clocked in."));
	
	/**
	 * Root of the point-of-sale statistics subtree. STATISTICS_BY_USER, STATISTICS_BY_WORKSTATION,
	 * PRINT_Z_REPORT and the other statistics entries further down name it, or one of its
	 * descendants, as parent, so it must stay above them.
	 */
	public static final Privilege					POS_STATISTICS						= new Privilege(
																								13104,
																								Privilege.POS,
																								I18n.i18n("Privilege.POS_STATISTICS.Name",
																										"Today's Statistics "),
																								I18n.i18n("Privilege.POS_STATISTICS.Description",
																										"statisticsForToday"));
	
	/**
	 * Its anonymous resolver returns false unconditionally, so isVisible is false in every
	 * configuration. It is still registered by id, linked under POS, given a constant name and
	 * added to ALL_PRIVILEGES like any other constant; only its visibility differs.
	 */
	public static final Privilege					TILLS								= new Privilege(
																								131185,
																								Privilege.POS,
																								I18n.i18n("Privilege.TILLS.Name", "Tills"),
																								I18n.i18n("Privilege.TILLS.Description",
																										"User with this privilege is allowed access to tills"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return false;
																									}
																								});
	
	/**
	 * Built with the four-argument constructor, so it gets the shared always-true resolver and no
	 * condition on settings.
	 */
	public static final Privilege					ORDER_THERM_PAPER					= new Privilege(
																								131187,
																								Privilege.POS,
																								I18n.i18n("Privilege.ORDER_THERM_PAPER.Name",
																										"Order thermal paper"),
																								I18n.i18n("Privilege.ORDER_THERM_PAPER.Description",
																										"Can order thermal printer from POS"));
	
	/**
	 * Visible only when the organization unit has a card plugin class name configured; a null name
	 * hides it. EDIT_CARD_EVENTS and VIEW_CARDS_STATISTICS repeat the same test in their own
	 * anonymous classes, so a change to this condition has to be made in all three places to keep
	 * them consistent.
	 */
	public static final Privilege					FILL_PREPAID_CARDS					= new Privilege(
																								13122,
																								Privilege.POS,
																								I18n.i18n("Privilege.FILL_PREPAID_CARDS.Name",
																										"Prepaid cards"),
																								I18n.i18n("Privilege.FILL_PREPAID_CARDS.Description",
																										"User with this privilege can manage prepaid cards"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										// OrganizationUnitSettings.getInstance() is called
																										// on each check, so the result follows the
																										// organization unit settings in effect at call time
																										// rather than those present when the class was
																										// loaded.
																										return OrganizationUnitSettings
																												.getInstance()
																												.getCardPluginClassName() != null;
																									}
																								});
	
	/**
	 * Child of FILL_PREPAID_CARDS, but built without a resolver, so its own isVisible is true even
	 * when the parent's is false. isVisible never looks at the parent, so hiding the children of a
	 * hidden parent is up to whatever code displays the tree.
	 */
	public static final Privilege					CREATE_PREPAIDCARD					= new Privilege(
																								13400,
																								Privilege.FILL_PREPAID_CARDS,
																								I18n.i18n(
																										"Privilege.CREATE_PREPAIDCARD.Name",
																										"Create a new prepaid cards"),
																								I18n.i18n(
																										"Privilege.CREATE_PREPAIDCARD.Description",
																										"A user with this privilege can create new prepaid cards"));
	
	/**
	 * Same parent and same always-true visibility as CREATE_PREPAIDCARD; it differs only in id and
	 * texts.
	 */
	public static final Privilege					DELETE_PREPAIDCARD					= new Privilege(
																								13403,
																								Privilege.FILL_PREPAID_CARDS,
																								I18n.i18n(
																										"Privilege.DELETE_PREPAIDCARD.Name",
																										"Delete a prepaid cards"),
																								I18n.i18n(
																										"Privilege.DELETE_PREPAIDCARD.Description",
																										"A user with this privilege can delete prepaid cards"));
	
	/**
	 * The key strings passed to I18n spell the field name exactly. That matters because getName
	 * and getDescription do not use the strings passed here. They rebuild the key from the field
	 * name, for this constant 'Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE.Name', so renaming the
	 * field without updating the keys would point them at a different key.
	 */
	public static final Privilege					FILL_PREPAIDCARD_WITHOUT_INVOICE	= new Privilege(
																								13405,
																								Privilege.FILL_PREPAID_CARDS,
																								I18n.i18n(
																										"Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE.Name",
																										"Fill a prepaid card without invoice"),
																								I18n.i18n(
																										"Privilege.FILL_PREPAIDCARD_WITHOUT_INVOICE.Description",
																										"A user with this privilege can fill prepaid cards without issue invoice"));
	
	/**
	 * Unlike CREATE_PREPAIDCARD and DELETE_PREPAIDCARD, which are also under FILL_PREPAID_CARDS,
	 * this one carries the card-plugin resolver itself. It therefore reports itself invisible when
	 * no card plugin class name is set, whatever its parent reports.
	 */
	public static final Privilege					EDIT_CARD_EVENTS					= new Privilege(
																								13407,
																								Privilege.FILL_PREPAID_CARDS,
																								I18n.i18n(
																										"Privilege.EDIT_CARD_EVENTS.Name",
																										"Edit card events"),
																								I18n.i18n(
																										"Privilege.EDIT_CARD_EVENTS.Description",
																										"User with this privilege can edit and delete card events"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return OrganizationUnitSettings
																												.getInstance()
																												.getCardPluginClassName() != null;
																									}
																								});
	
	/**
	 * Parent of WORK_TIME_OVERVIEW, which is declared much further down. The child only needs this
	 * constant to be initialized first; it does not need to be adjacent.
	 */
	public static final Privilege					WORK_TIME							= new Privilege(
																								13106,
																								Privilege.POS,
																								I18n.i18n("Privilege.WORK_TIME.Name",
																										"Work Time"),
																								I18n.i18n("Privilege.WORK_TIME.Description",
																										"workTime"));
	
	/**
	 * Unsaveable grouping node under SALE for the order rights that follow, from
	 * VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS through JOIN_OPEN_ORDERS. Each of those passes
	 * EDITING_ORDERS as its parent.
	 */
	public static final Privilege					EDITING_ORDERS						= new Privilege(
																								15213,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.EDITING_ORDERS.Name",
																										"Editing orders"),
																								I18n.i18n(
																										"Privilege.EDITING_ORDERS.Description",
																										"Editing orders")).makeUnsaveable();
	
	/**
	 * The key segment 'VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS' in both I18n calls matches the field
	 * name. A long field name is fine, because the reflection step copies the name verbatim into
	 * constantName.
	 */
	public static final Privilege					VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS	= new Privilege(
																									13302,
																									Privilege.EDITING_ORDERS,
																									I18n.i18n(
																											"Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS.Name",
																											"View other user's orders and documents"),
																									I18n.i18n(
																											"Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS.Description",
																											"A user with this privilege is allowed to view orders and documents created by other users"));
	
	/**
	 * Its id is much shorter than its siblings' ids. The constructor checks only that an id is
	 * unused; it checks nothing else about how a child's id relates to its parent's.
	 */
	public static final Privilege					EDIT_OTHER_USERS_ORDERS				= new Privilege(
																								1324,
																								Privilege.EDITING_ORDERS,
																								I18n.i18n(
																										"Privilege.EDIT_OTHER_USERS_ORDERS.Name",
																										"Allow other user's order edit"),
																								I18n.i18n(
																										"Privilege.EDIT_OTHER_USERS_ORDERS.Description",
																										"allowOtherUsersOrderEdit"));

	/**
	 * Default visibility, parented to EDITING_ORDERS like the other order rights around it.
	 */
	public static final Privilege					EDIT_OTHER_USERS_PAYMENTS				= new Privilege(
																									132411,
																									Privilege.EDITING_ORDERS,
																									I18n.i18n(
																											"Privilege.EDIT_OTHER_USERS_PAYMENTS.Name",
																											"Allow editing of other user's entered payments"),
																									I18n.i18n(
																											"Privilege.EDIT_OTHER_USERS_PAYMENTS.Description",
																											"A user with this privilege can edit payments received by another user"));
	/**
	 * No resolver argument, so its own isVisible is always true.
	 */
	public static final Privilege					VIEW_QUANTITIES_OF_PUBLISHED_DOCS	= new Privilege(
																								13303,
																								Privilege.EDITING_ORDERS,
																								I18n.i18n(
																										"Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS.Name",
																										"Allowed to view quantities of published documents"),
																								I18n.i18n(
																										"Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS.Description",
																										"allowViewOfQuantitiesOfPublishedDocs"));
	
	/**
	 * Another always-visible child of EDITING_ORDERS. If the id were reused anywhere in the class,
	 * the constructor would reject whichever of the two constants is initialized second.
	 */
	public static final Privilege					SAVE_ORDER							= new Privilege(
																								13317,
																								Privilege.EDITING_ORDERS,
																								I18n.i18n("Privilege.SAVE_ORDER.Name",
																										"Save orders"),
																								I18n.i18n(
																										"Privilege.SAVE_ORDER.Description",
																										"A user with this privilege can save orders in Cash register."));
	
	/**
	 * Always visible; it belongs to the EDITING_ORDERS group only through the parent argument.
	 */
	public static final Privilege					VIEW_OPEN_ORDERS_AMOUNT_COLUMN		= new Privilege(
																								13331,
																								Privilege.EDITING_ORDERS,
																								I18n.i18n(
																										"Privilege.VIEW_OPEN_ORDERS_AMOUNT_COLUMN.Name",
																										"Allowed to view amount column of open orders"),
																								I18n.i18n(
																										"Privilege.VIEW_OPEN_ORDERS_AMOUNT_COLUMN.Description",
																										"A user with this privilege is allowed to view amount column of open orders"));
	
	/**
	 * Last child of EDITING_ORDERS in this group; the constants after it switch back to SALE as
	 * parent.
	 */
	public static final Privilege					JOIN_OPEN_ORDERS					= new Privilege(
																								13340,
																								Privilege.EDITING_ORDERS,
																								I18n.i18n(
																										"Privilege.JOIN_OPEN_ORDERS.Name",
																										"Allowed to join open orders"),
																								I18n.i18n(
																										"Privilege.JOIN_OPEN_ORDERS.Description",
																										"A user with this privilege is allowed to join open oprders"));
	
	/**
	 * Hangs directly from SALE, not from EDITING_ORDERS, even though it sits between order rights
	 * in the file. The parent argument decides where a constant goes in the tree; its position in
	 * the file does not.
	 */
	public static final Privilege					WORK_WITH_VIP_SERVICE_POINTS		= new Privilege(
																								13250,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.WORK_WITH_VIP_SERVICE_POINTS.Name",
																										"Work with VIP service points"),
																								I18n.i18n(
																										"Privilege.WORK_WITH_VIP_SERVICE_POINTS.Description",
																										"User with this privilege can work with VIP service points"));
	
	/**
	 * Unsaveable grouping node under SALE for the four order-line rights declared right after it.
	 */
	public static final Privilege					EDITING_ORDERLINES					= new Privilege(
																								15212,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.EDITING_ORDERLINES.Name",
																										"Editing order lines"),
																								I18n.i18n(
																										"Privilege.EDITING_ORDERLINES.Description",
																										"Editing order lines")).makeUnsaveable();
	
	/**
	 * Child of EDITING_ORDERLINES, which has to be initialized before this line runs; it is,
	 * because it is declared just above.
	 */
	public static final Privilege					CHANGE_LINES_OF_OPEN_ORDER			= new Privilege(
																								13251,
																								Privilege.EDITING_ORDERLINES,
																								I18n.i18n(
																										"Privilege.CHANGE_LINES_OF_OPEN_ORDER.Name",
																										"Can change lines of open order"),
																								I18n.i18n(
																										"Privilege.CHANGE_LINES_OF_OPEN_ORDER.Description",
																										"CanChangeLinesOfOpenOrder"));
	
	/**
	 * Always visible; its parent is the order-lines grouping node.
	 */
	public static final Privilege					SET_UNITPRICE_ON_ORDER_LINE			= new Privilege(
																								1323,
																								Privilege.EDITING_ORDERLINES,
																								I18n.i18n(
																										"Privilege.SET_UNITPRICE_ON_ORDER_LINE.Name",
																										"Set any unit price on order line"),
																								I18n.i18n(
																										"Privilege.SET_UNITPRICE_ON_ORDER_LINE.Description",
																										"Set unit price on order line"));
	
	/**
	 * Always-visible child of EDITING_ORDERLINES.
	 */
	public static final Privilege					SET_NEGATIVE_QUANTITY_ON_ORDER_LINE	= new Privilege(
																								13231,
																								Privilege.EDITING_ORDERLINES,
																								I18n.i18n(
																										"Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE.Name",
																										"Set negative quantity on order line"),
																								I18n.i18n(
																										"Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE.Description",
																										"setNegativeQuantityOnOrderLine"));
	
	/**
	 * Last of the four EDITING_ORDERLINES children.
	 */
	public static final Privilege					EDIT_ORDER_AND_ORDERLINE_DESCRIPTION	= new Privilege(
																									13501,
																									Privilege.EDITING_ORDERLINES,
																									I18n.i18n(
																											"Privilege.EDIT_ORDER_AND_ORDERLINE_DESCRIPTION.Name",
																											"Edit order line description"),
																									I18n.i18n(
																											"Privilege.EDIT_ORDER_AND_ORDERLINE_DESCRIPTION.Description",
																											"Can edit order line description"));
	
	/**
	 * Unsaveable grouping node for the document-issuing rights. Its children mix the default
	 * resolver, custom anonymous resolvers and module-bound resolvers, and each child's visibility
	 * comes only from its own resolver.
	 */
	public static final Privilege					ISSUE_DOCUMENTS						= new Privilege(
																								14230,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.ISSUE_DOCUMENTS.Name",
																										"Issue documents"),
																								I18n.i18n(
																										"Privilege.ISSUE_DOCUMENTS.Description",
																										"Can issue documents")).makeUnsaveable();
	
	// Issue Documents
	public static final Privilege					ISSUE_INVOICE						= new Privilege(
																								13309,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n("Privilege.ISSUE_INVOICE.Name",
																										"Issue invoice"),
																								I18n.i18n(
																										"Privilege.ISSUE_INVOICE.Description",
																										"Can issue an invoice"));
	
	/**
	 * Default visibility, unlike several of its siblings under ISSUE_DOCUMENTS that depend on
	 * settings.
	 */
	public static final Privilege					ISSUE_DISPATCH_DOCUMENT				= new Privilege(
																								13314,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.ISSUE_DISPATCH_DOCUMENT.Name",
																										"Issue dispatch document"),
																								I18n.i18n(
																										"Privilege.ISSUE_DISPATCH_DOCUMENT.Description",
																										"Can issue dispatch document"));
	
	/**
	 * Visible only for organization units that report isRestaurant. REPRINT_REPRESENTATION uses
	 * the same test and DEBTS uses its negation, so for a given unit DEBTS is visible exactly when
	 * these two are not.
	 */
	public static final Privilege					ISSUE_REPRESENTATION				= new Privilege(
																								13310,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.ISSUE_REPRESENTATION.Name",
																										"Issue representation"),
																								I18n.i18n(
																										"Privilege.ISSUE_REPRESENTATION.Description",
																										"Can issue representation"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										// Evaluated when isVisible is called, so switching
																										// the unit's restaurant flag changes the answer
																										// without any change to this constant.
																										return OrganizationUnitSettings
																												.getInstance()
																												.isRestaurant();
																									}
																								});
	
	/**
	 * Visible when the unit is a restaurant or the write-offs module is enabled. REPRINT_WRITE_OFF
	 * checks only the module, so a restaurant without that module shows this privilege but not the
	 * reprint one. ISSUED_WRITE_OFFS repeats this same two-part test.
	 */
	public static final Privilege					ISSUE_WRITE_OFF						= new Privilege(
																								13311,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.ISSUE_WRITE_OFF.Name",
																										"Issue write-off"),
																								I18n.i18n(
																										"Privilege.ISSUE_WRITE_OFF.Description",
																										"Can issue write-off"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										// The restaurant check runs first, and || stops
																										// there when it is true, so GlobalSettings is
																										// consulted only for units that are not restaurants.
																										return OrganizationUnitSettings
																												.getInstance()
																												.isRestaurant()
																												|| GlobalSettings
																														.getInstance()
																														.isModuleEnabled(
																																AdvantikModule.WRITE_OFFS);
																									}
																								});
	
	/**
	 * Uses the module constructor. It first delegates to the four-argument constructor, which
	 * installs the shared always-true resolver, and then replaces that resolver with one bound to
	 * the consumptions module. REPRINT_CONSUMPTION is bound to the same module, so the two appear
	 * and disappear together.
	 */
	public static final Privilege					ISSUE_CONSUMPTION					= new Privilege(
																								13312,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.ISSUE_CONSUMPTION.Name",
																										"Issue consumption"),
																								I18n.i18n(
																										"Privilege.ISSUE_CONSUMPTION.Description",
																										"can issue consumption"),
																								AdvantikModule.CONSUMPTIONS);
	
	/**
	 * Bound to the internal-consumptions module, which is a different constant from the one
	 * ISSUE_CONSUMPTION uses, so either privilege can be visible without the other.
	 */
	public static final Privilege					ISSUE_INTERNAL_CONSUMPTION			= new Privilege(
																								13313,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.ISSUE_INTERNAL_CONSUMPTION.Name",
																										"Issue internal consumption"),
																								I18n.i18n(
																										"Privilege.ISSUE_INTERNAL_CONSUMPTION.Description",
																										"Can issue internal consumption"),
																								AdvantikModule.INTERNAL_CONSUMPTIONS);

	/**
	 * Visible only when the organization unit has an external invoicing plugin class name; a null
	 * name hides it.
	 */
	public static final Privilege					TRANSFER_ORDER_TO_ROOM				= new Privilege(
																								13321,
																								Privilege.ISSUE_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.TRANSFER_ORDER_TO_ROOM.Name",
																										"Transfer order to room (hotels)"),
																								I18n.i18n(
																										"Privilege.TRANSFER_ORDER_TO_ROOM.Description",
																										"Can perform room transfer"),
																								new PrivilegeVisibilityResolver() {

																									@Override
																									public boolean isVisible() {
																										// Reads the plugin name on each call, so a plugin
																										// configured after the class loads is picked up.
																										return OrganizationUnitSettings.getInstance().getExternalInvoicingPluginClassName() != null;
																									}
																								});

	/**
	 * Unsaveable grouping node under SALE for the reprint rights. Eight constants name it as
	 * parent, from REPRINT_RECEIPT to REPRINT_LAST_OWN_DOCUMENT.
	 */
	public static final Privilege					REPRINT_DOCUMENTS					= new Privilege(
																								14231,
																								Privilege.SALE,
																								I18n.i18n("Privilege.REPRINT_DOCUMENTS.Name","Reprint documents"),
																								I18n.i18n("Privilege.REPRINT_DOCUMENTS.Description","Can reprint documents")).makeUnsaveable();

	// Reprints
	public static final Privilege					REPRINT_RECEIPT						= new Privilege(
																								133081,
																									Privilege.REPRINT_DOCUMENTS,
																									I18n.i18n(
																											"Privilege.REPRINT_RECEIPT.Name",
																											"Reprint receipt"),
																									I18n.i18n(
																											"Privilege.REPRINT_RECEIPT.Description",
																											"Can print a receipt more than once"));

	/**
	 * Always visible; a separate right from REPRINT_RECEIPT with its own id, so a role can be
	 * given one without the other.
	 */
	public static final Privilege                   REPRINT_ORIGINAL_RECEIPT                = new Privilege(
			133082,
			Privilege.REPRINT_DOCUMENTS,
			I18n.i18n(
					"Privilege.REPRINT_ORIGINAL_RECEIPT.Name",
					"Reprint original receipt"),
			I18n.i18n(
					"Privilege.REPRINT_ORIGINAL_RECEIPT.Description",
					"Can print a original receipt more than once"));

	/**
	 * Default visibility; the dispatch-document issue right above is also unconditional.
	 */
	public static final Privilege					REPRINT_DISPATCH_DOCUMENT			= new Privilege(
																								133083,
																								Privilege.REPRINT_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.REPRINT_DISPATCH_DOCUMENT.Name",
																										"Reprint dispatch document"),
																								I18n.i18n(
																										"Privilege.REPRINT_DISPATCH_DOCUMENT.Description",
																										"Can print a dispatch document more than once"));
	
	/**
	 * Bound only to the write-offs module. For example, a restaurant without that module sees
	 * ISSUE_WRITE_OFF, because its resolver accepts the restaurant case, but not this reprint
	 * right.
	 */
	public static final Privilege					REPRINT_WRITE_OFF					= new Privilege(
																								133084,
																								Privilege.REPRINT_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.REPRINT_WRITE_OFF.Name",
																										"Reprint write off"),
																								I18n.i18n(
																										"Privilege.REPRINT_WRITE_OFF.Description",
																										"Can print write off more than once"),
																								AdvantikModule.WRITE_OFFS);
	
	/**
	 * Shares the consumptions module with ISSUE_CONSUMPTION.
	 */
	public static final Privilege					REPRINT_CONSUMPTION					= new Privilege(
																								133085,
																								Privilege.REPRINT_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.REPRINT_CONSUMPTION.Name",
																										"Reprint consumption"),
																								I18n.i18n(
																										"Privilege.REPRINT_CONSUMPTION.Description",
																										"Can print consumption more than once"),
																								AdvantikModule.CONSUMPTIONS);
	
	/**
	 * Shares the internal-consumptions module with ISSUE_INTERNAL_CONSUMPTION.
	 */
	public static final Privilege					REPRINT_INTERNAL_CONSUMPTION		= new Privilege(
																								133086,
																								Privilege.REPRINT_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.REPRINT_INTERNAL_CONSUMPTION.Name",
																										"Reprint internal consumption"),
																								I18n.i18n(
																										"Privilege.REPRINT_INTERNAL_CONSUMPTION.Description",
																										"Can print internal consumption more than once"),
																								AdvantikModule.INTERNAL_CONSUMPTIONS);
	
	/**
	 * Same restaurant-only rule as ISSUE_REPRESENTATION, written as a separate anonymous class.
	 */
	public static final Privilege					REPRINT_REPRESENTATION				= new Privilege(
																								133087,
																								Privilege.REPRINT_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.REPRINT_REPRESENTATION.Name",
																										"Reprint represenataion"),
																								I18n.i18n(
																										"Privilege.REPRINT_REPRESENTATION.Description",
																										"Can print represenataion more than once"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return OrganizationUnitSettings
																												.getInstance()
																												.isRestaurant();
																									}
																								});
	/**
	 * Last reprint right; default visibility.
	 */
	public static final Privilege					REPRINT_LAST_OWN_DOCUMENT			= new Privilege(
																								133088,
																								Privilege.REPRINT_DOCUMENTS,
																								I18n.i18n(
																										"Privilege.REPRINT_LAST_OWN_DOCUMENT.Name",
																										"Reprint last own issued document"),
																								I18n.i18n(
																										"Privilege.REPRINT_LAST_OWN_DOCUMENT.Description",
																										"A user with this privilege is allowed to reprint the last document he issued (invoice, dispatch document, internal consumption ...)"));
	
	// Voiding
	public static final Privilege					VOIDING								= new Privilege(
																								14232,
																								Privilege.SALE,
																								I18n.i18n("Privilege.VOIDING.Name",
																										"Voiding documents & orders"),
																								I18n.i18n("Privilege.VOIDING.Description",
																										"Voiding documents and orders")).makeUnsaveable();

	/**
	 * First child of the unsaveable VOIDING group declared just above. This class records no
	 * implication between the voiding rights, and isHeldBy passes every check to
	 * PrivilegeResolverProvider. So whether VOID_ALL_ORDERS covers own orders is decided there,
	 * not here.
	 */
	public static final Privilege					VOID_OWN_ORDERS		   				= new Privilege(
																								1325,
																									Privilege.VOIDING,
																									I18n.i18n(
																											"Privilege.VOID_OWN_ORDERS.Name",
																											"Allow cancelling of own orders"),
																									I18n.i18n(
																											"Privilege.VOID_OWN_ORDERS.Description",
																											"A user with this privilege is allowed to void orders created by him."));

	/**
	 * Sibling of VOID_OWN_ORDERS with its own id; both are always visible.
	 */
	public static final Privilege 					VOID_ALL_ORDERS 					= new Privilege(
			13253,
			Privilege.VOIDING,
			I18n.i18n(
					"Privilege.VOID_ALL_ORDERS.Name",
					"Allow cancelling of all orders"),
			I18n.i18n(
					"Privilege.VOID_ALL_ORDERS.Description",
					"A user with this privilege is allowed to void orders created by him or other users."));

	/**
	 * Always visible; a child of VOIDING.
	 */
	public static final Privilege					VOID_ALL_OWN_DOCUMENTS				= new Privilege(
																								1326,
																								Privilege.VOIDING,
																								I18n.i18n(
																										"Privilege.VOID_ALL_OWN_DOCUMENTS.Name",
																										"Can void all own documents"),
																								I18n.i18n(
																									"Privilege.VOID_ALL_OWN_DOCUMENTS.Description",
																									"A user with this privilege is allowed to void documents issued by him. Documents include invoices, dispatch documents, internal consumptions ...)"));
	
	/**
	 * Default visibility, under VOIDING.
	 */
	public static final Privilege					VOID_LAST_OWN_DOCUMENT				= new Privilege(
																								13402,
																								Privilege.VOIDING,
																								I18n.i18n(
																										"Privilege.VOID_LAST_OWN_DOCUMENT.Name",
																										"Void last own issued document"),
																								I18n.i18n(
																										"Privilege.VOID_LAST_OWN_DOCUMENT.Description",
																										"A user with this privilege is allowed to void his own last issued document (invoice, dispatch document, internal consumption ...)"));
	
	/**
	 * Last of the five VOIDING children.
	 */
	public static final Privilege					VOID_ALL_DOCUMENTS					= new Privilege(
																								13241,
																								Privilege.VOIDING,
																								I18n.i18n(
																										"Privilege.VOID_ALL_DOCUMENTS.Name",
																										"Can void all documents"),
																								I18n.i18n(
																									"Privilege.VOID_ALL_DOCUMENTS.Description",
																									"A user with this privilege is allowed to void documents issued by him and other users."));

	/**
	 * Direct child of SALE; the voiding group ends with the previous constant.
	 */
	public static final Privilege					SELECT_DELAYED_PAYMENT				= new Privilege(
																								13318,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.SELECT_DELAYED_PAYMENT.Name",
																										"Select delayed payment"),
																								I18n.i18n(
																										"Privilege.SELECT_DELAYED_PAYMENT.Description",
																										"A user with this privilege can select a delayed payment rather than having to enter a normal payment"));
	
	/**
	 * Visible only when the organization unit reports that product returns are allowed; the flag
	 * is read on each isVisible call.
	 */
	public static final Privilege					PRODUCT_RETURN						= new Privilege(
																								13113,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.PRODUCT_RETURN.Name",
																										"Complaint/product return"),
																								I18n.i18n(
																										"Privilege.PRODUCT_RETURN.Description",
																										"User with this privilege is allowed to accept a complaint and make a copy of an existing order with negative quantities"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return OrganizationUnitSettings
																												.getInstance()
																												.isProductReturnAllowed();
																									}
																								});
	
	/**
	 * Depends on the current workstation rather than on the organization unit. The same constant
	 * can therefore report different visibility on two workstations of the same unit, depending on
	 * whether each shows the unpaid invoices button.
	 */
	public static final Privilege					VIEW_CUSTOMERS_WITH_OPEN_TAB		= new Privilege(
																								13117,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.VIEW_CUSTOMERS_WITH_OPEN_TAB.Name",
																										"Manage customers with open tabs"),
																								I18n.i18n(
																										"Privilege.VIEW_CUSTOMERS_WITH_OPEN_TAB.Description",
																										"User with this privilege is allowed to enter payments and issue group invoices for customers with open tabs"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return Workstation
																												.currentWorkstation()
																												.isShowUnpaidInvoicesButton();
																									}
																								});
	
	/**
	 * Always visible; child of SALE.
	 */
	public static final Privilege					SET_DEFAULT_PRICELIST				= new Privilege(
																								131171,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.SET_DEFAULT_PRICELIST.Name",
																										"Set default pricelist"),
																								I18n.i18n(
																										"Privilege.SET_DEFAULT_PRICELIST.Description",
																										"User with this privilege is allowed set a new default pricelist"));
	
	/**
	 * Always visible; child of SALE.
	 */
	public static final Privilege					REMOVE_PRODUCTS_FROM_SALES			= new Privilege(
																								131173,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.REMOVE_PRODUCTS_FROM_SALES.Name",
																										"Remove products from sales"),
																								I18n.i18n(
																										"Privilege.REMOVE_PRODUCTS_FROM_SALES.Description",
																										"Users with this privilege are allowed to remove products from sales (make them inactive) and also return them to sales (re-activate them)."));

	/**
	 * Passes a lambda as the resolver, which works because PrivilegeVisibilityResolver has a
	 * single abstract method. VIEW_TRANSIENT_STOCK uses the same setting, so the two rights show
	 * or hide together.
	 */
	public static final Privilege					ENTER_TRANSIENTLY_STOCK				= new Privilege(133192,
			Privilege.SALE,
			I18n.i18n(
					"Privilege.ENTER_TRANSIENTLY_STOCK.Name",
					"Enter transiently stock"),
			I18n.i18n(
					"Privilege.ENTER_TRANSIENTLY_STOCK.Description",
					"Users with this privilege are allowed to modify transiently stock."), () -> GlobalSettings.getInstance().isTransientlyStockInUse());
	/**
	 * Default visibility, under SALE.
	 */
	public static final Privilege					CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE	= new Privilege(
																														131175,
																														Privilege.SALE,
																														I18n.i18n(
																																"Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE.Name",
																																"Can print informative invoice"),
																														I18n.i18n(
																																"Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE.Description",
																																"Can print informative invoice and sales order in cash register."));
	
	/**
	 * Default visibility, under SALE.
	 */
	public static final Privilege					CAN_SEE_PURCHASING_PRODUCTS_IN_PRODUCT_TYPE_SEARCH	= new Privilege(
																													131176,
																													Privilege.SALE,
																													I18n.i18n(
																															"Privilege.CAN_SEE_PURCHASING_PRODUCTS_IN_PRODUCT_TYPE_SEARCH.Name",
																															"Can see purchasing product in product type search"),
																													I18n.i18n(
																															"Privilege.CAN_SEE_PURCHASING_PRODUCTS_IN_PRODUCT_TYPE_SEARCH.Description",
																															"Can see purchasing product in product type search on cash register search form."));
	/**
	 * Written on one line, but it takes the same four-argument path as the multi-line declarations
	 * and therefore gets the always-true resolver.
	 */
	public static final Privilege					VIEW_ISSUED_INVOICES_TOTALS_IN_POS					= new Privilege(13244, Privilege.SALE, I18n.i18n("Privilege.VIEW_ISSUED_INVOICES_TOTALS_IN_POS.Name", "View issued invoices totals in POS"),
																														I18n.i18n("Privilege.VIEW_ISSUED_INVOICES_TOTALS_IN_POS.Description", "Can view issued invoices totals in POS"));

	/**
	 * Visible only while GlobalSettings reports that toggling order printers in POS is enabled;
	 * the lambda re-reads the setting on every call.
	 */
	public static final Privilege					DISABLE_ORDER_PREPARATION_POINTS	= new Privilege(135243, Privilege.SALE, I18n.i18n("Privilege.DISABLE_ORDER_PREPARATION_POINTS.Name","Allow the user to enabled/disable order preparation points"),
																														I18n.i18n("Privilege.DISABLE_ORDER_PREPARATION_POINTS.Description","User with this privilege can enable/disable order preparation points."), () -> GlobalSettings.getInstance().isTogglingOrderPrintersInPos());
	
	/**
	 * Placed here, but its parent is WORK_TIME, which is declared earlier under POS. Because
	 * WORK_TIME is already initialized when this line runs, the link is made normally.
	 */
	public static final Privilege					WORK_TIME_OVERVIEW					= new Privilege(
																								131125,
																								Privilege.WORK_TIME,
																								I18n.i18n(
																										"Privilege.WORK_TIME_OVERVIEW.Name",
																										"Work Time Overview"),
																								I18n.i18n(
																										"Privilege.WORK_TIME_OVERVIEW.Description",
																										"User with this privilege can view his work log in cash register."));
	
	// Statistics
	public static final Privilege					STATISTICS_BY_USER					= new Privilege(
																								13118,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER.Name",
																										"Statistics by current user"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER.Description",
																										"A user with this privilege can look at statistics for himself in POS"));
	
	/**
	 * STATISTICS_BY_USER has five children in a repeating pattern: current and previous sales
	 * interval, current and previous month, and a date interval. The same five appear under the
	 * workstation, organization unit, product type, all-tips and Z report parents, each set with
	 * its own ids.
	 */
	public static final Privilege					STATISTICS_BY_USER_CURRENT_SALES_INTERVAL	= new Privilege(
																										131181,
																										Privilege.STATISTICS_BY_USER,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL.Name",
																												"Current sales interval"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_USER_CURRENT_SALES_INTERVAL.Description",
																												"A user with this privilege can look at statistics for current sales interval for himself in POS"));
	
	/**
	 * Second of the five per-user interval rights.
	 */
	public static final Privilege					STATISTICS_BY_USER_PREVIOUS_SALES_INTERVAL	= new Privilege(
																										131182,
																										Privilege.STATISTICS_BY_USER,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_USER_PREVIOUS_SALES_INTERVAL.Name",
																												"Previous sales interval"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_USER_PREVIOUS_SALES_INTERVAL.Description",
																												"A user with this privilege can look at statistics for previous sales interval himself in POS"));
	
	/**
	 * Third of the five per-user interval rights.
	 */
	public static final Privilege					STATISTICS_BY_USER_CURRENT_MONTH	= new Privilege(
																								131183,
																								Privilege.STATISTICS_BY_USER,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER_CURRENT_MONTH.Name",
																										"Current month"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER_CURRENT_MONTH.Description",
																										"A user with this privilege can look at statistics for current month for himself in POS"));
	
	/**
	 * Fourth of the five per-user interval rights.
	 */
	public static final Privilege					STATISTICS_BY_USER_PREVIOUS_MONTH	= new Privilege(
																								131184,
																								Privilege.STATISTICS_BY_USER,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER_PREVIOUS_MONTH.Name",
																										"Previous month"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER_PREVIOUS_MONTH.Description",
																										"A user with this privilege can look at statistics for previous month for himself in POS"));
	
	/**
	 * Last of the per-user interval rights.
	 */
	public static final Privilege					STATISTICS_BY_USER_DATE_INTERVAL	= new Privilege(
																								131186,
																								Privilege.STATISTICS_BY_USER,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER_DATE_INTERVAL.Name",
																										"Date interval"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_USER_DATE_INTERVAL.Description",
																										"A user with this privilege can look at statistics for date interval for himself in POS"));
	
	/**
	 * Root of the per-workstation statistics entries. It sits directly under POS_STATISTICS, and
	 * its five interval children follow.
	 */
	public static final Privilege					STATISTICS_BY_WORKSTATION			= new Privilege(
																								13119,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_WORKSTATION.Name",
																										"Statistics by current workstation"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_WORKSTATION.Description",
																										"A user with this privilege can look at statistics by workstation in POS"));
	
	/**
	 * Same display name as the per-user current-interval right. The two are still distinct
	 * constants with distinct ids and distinct I18n keys, because the keys come from the field
	 * names.
	 */
	public static final Privilege					STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL	= new Privilege(
																												131191,
																												Privilege.STATISTICS_BY_WORKSTATION,
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL.Name",
																														"Current sales interval"),
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_WORKSTATION_CURRENT_SALES_INTERVAL.Description",
																														"A user with this privilege can look at statistics by workstation for current sales interval in POS"));
	
	/**
	 * Per-workstation previous sales interval.
	 */
	public static final Privilege					STATISTICS_BY_WORKSTATION_PREVIOUS_SALES_INTERVAL	= new Privilege(
																												131192,
																												Privilege.STATISTICS_BY_WORKSTATION,
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_SALES_INTERVAL.Name",
																														"Previous sales interval"),
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_SALES_INTERVAL.Description",
																														"A user with this privilege can look at statistics by workstation for previous sales interval in POS"));
	
	/**
	 * Per-workstation current month.
	 */
	public static final Privilege					STATISTICS_BY_WORKSTATION_CURRENT_MONTH	= new Privilege(
																									131193,
																									Privilege.STATISTICS_BY_WORKSTATION,
																									I18n.i18n(
																											"Privilege.STATISTICS_BY_WORKSTATION_CURRENT_MONTH.Name",
																											"Current month"),
																									I18n.i18n(
																											"Privilege.STATISTICS_BY_WORKSTATION_CURRENT_MONTH.Description",
																											"A user with this privilege can look at statistics by workstation for current month in POS"));
	
	/**
	 * Per-workstation previous month.
	 */
	public static final Privilege					STATISTICS_BY_WORKSTATION_PREVIOUS_MONTH	= new Privilege(
																										131194,
																										Privilege.STATISTICS_BY_WORKSTATION,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_MONTH.Name",
																												"Previous month"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_WORKSTATION_PREVIOUS_MONTH.Description",
																												"A user with this privilege can look at statistics by workstation for previous month in POS"));
	
	/**
	 * Per-workstation date interval; last child of STATISTICS_BY_WORKSTATION.
	 */
	public static final Privilege					STATISTICS_BY_WORKSTATION_DATE_INTERVAL	= new Privilege(
																										131195,
																										Privilege.STATISTICS_BY_WORKSTATION,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_WORKSTATION_DATE_INTERVAL.Name",
																												"Date interval"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_WORKSTATION_DATE_INTERVAL.Description",
																												"A user with this privilege can look at statistics by workstation for date interval in POS"));
	
	/**
	 * Root of the organization-unit statistics entries, with the same five interval children as
	 * the other statistics parents.
	 */
	public static final Privilege					STATISTICS_BY_ORGANIZATION_UNIT		= new Privilege(
																								13120,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_ORGANIZATION_UNIT.Name",
																										"Statistics by organization unit"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_ORGANIZATION_UNIT.Description",
																										"A user with this privilege can look at statistics by organization unit in POS"));
	
	/**
	 * First organization-unit interval right.
	 */
	public static final Privilege					STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_SALES_INTERVAL	= new Privilege(
																												131201,
																												Privilege.STATISTICS_BY_ORGANIZATION_UNIT,
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_SALES_INTERVAL.Name",
																														"Current sales interval"),
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_SALES_INTERVAL.Description",
																														"A user with this privilege can look at statistics by organization for current sales interval unit in POS"));
	
	/**
	 * Organization-unit previous sales interval.
	 */
	public static final Privilege					STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_SALES_INTERVAL	= new Privilege(
																												131202,
																												Privilege.STATISTICS_BY_ORGANIZATION_UNIT,
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_SALES_INTERVAL.Name",
																														"Previous sales interval"),
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_SALES_INTERVAL.Description",
																														"A user with this privilege can look at statistics by organization unit for previous sales interval in POS"));
	
	/**
	 * Organization-unit current month.
	 */
	public static final Privilege					STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_MONTH	= new Privilege(
																											131203,
																											Privilege.STATISTICS_BY_ORGANIZATION_UNIT,
																											I18n.i18n(
																													"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_MONTH.Name",
																													"Current month"),
																											I18n.i18n(
																													"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_CURRENT_MONTH.Description",
																													"A user with this privilege can look at statistics by organization unit for current month in POS"));
	
	/**
	 * Organization-unit previous month.
	 */
	public static final Privilege					STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_MONTH	= new Privilege(
																											131204,
																											Privilege.STATISTICS_BY_ORGANIZATION_UNIT,
																											I18n.i18n(
																													"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_MONTH.Name",
																													"Previous month"),
																											I18n.i18n(
																													"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_PREVIOUS_MONTH.Description",
																													"A user with this privilege can look at statistics by organization unit for previous month in POS"));
	
	/**
	 * Organization-unit date interval; last of that group.
	 */
	public static final Privilege					STATISTICS_BY_ORGANIZATION_UNIT_DATE_INTERVAL	= new Privilege(
																											131205,
																											Privilege.STATISTICS_BY_ORGANIZATION_UNIT,
																											I18n.i18n(
																													"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_DATE_INTERVAL.Name",
																													"Date interval"),
																											I18n.i18n(
																													"Privilege.STATISTICS_BY_ORGANIZATION_UNIT_DATE_INTERVAL.Description",
																													"A user with this privilege can look at statistics by organization unit for date interval in POS"));
	
	/**
	 * Direct child of POS_STATISTICS with no interval children.
	 */
	public static final Privilege					SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER	= new Privilege(
																												13114,
																												Privilege.POS_STATISTICS,
																												I18n.i18n(
																														"Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER.Name",
																														"See cash payments in statistics in cash register"),
																												I18n.i18n(
																														"Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER.Description",
																														"A user with this privilege is allowed to see cash payments in statistics in cash register"));
	
	/**
	 * Root of the product-type statistics entries.
	 */
	public static final Privilege					STATISTICS_BY_PRODUCT_TYPE			= new Privilege(
																								13112,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_PRODUCT_TYPE.Name",
																										"Statistics by product type"),
																								I18n.i18n(
																										"Privilege.STATISTICS_BY_PRODUCT_TYPE.Description",
																										"A user with this privilege can look at statistics by product type in POS"));
	
	/**
	 * First product-type interval right.
	 */
	public static final Privilege					STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL	= new Privilege(
																												131121,
																												Privilege.STATISTICS_BY_PRODUCT_TYPE,
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL.Name",
																														"Current sales interval"),
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_SALES_INTERVAL.Description",
																														"A user with this privilege can look at statistics by product type for current sales interval in POS"));
	
	/**
	 * Product-type previous sales interval.
	 */
	public static final Privilege					STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_SALES_INTERVAL	= new Privilege(
																												131122,
																												Privilege.STATISTICS_BY_PRODUCT_TYPE,
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_SALES_INTERVAL.Name",
																														"Previous sales interval"),
																												I18n.i18n(
																														"Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_SALES_INTERVAL.Description",
																														"A user with this privilege can look at statistics by product type for previous sales interval in POS"));
	
	/**
	 * Product-type current month.
	 */
	public static final Privilege					STATISTICS_BY_PRODUCT_TYPE_CURRENT_MONTH	= new Privilege(
																										131123,
																										Privilege.STATISTICS_BY_PRODUCT_TYPE,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_MONTH.Name",
																												"Current month"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_PRODUCT_TYPE_CURRENT_MONTH.Description",
																												"A user with this privilege can look at statistics by product type for current month in POS"));
	
	/**
	 * Product-type previous month.
	 */
	public static final Privilege					STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_MONTH	= new Privilege(
																										131124,
																										Privilege.STATISTICS_BY_PRODUCT_TYPE,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_MONTH.Name",
																												"Previous month"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_PRODUCT_TYPE_PREVIOUS_MONTH.Description",
																												"A user with this privilege can look at statistics by product type for previous month in POS"));
	
	/**
	 * Product-type date interval.
	 */
	public static final Privilege					STATISTICS_BY_PRODUCT_TYPE_DATE_INTERVAL	= new Privilege(
																										131126,
																										Privilege.STATISTICS_BY_PRODUCT_TYPE,
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_PRODUCT_TYPE_DATE_INTERVAL.Name",
																												"Date interval"),
																										I18n.i18n(
																												"Privilege.STATISTICS_BY_PRODUCT_TYPE_DATE_INTERVAL.Description",
																												"A user with this privilege can look at statistics by product type for date interval in POS"));
	
	/**
	 * Direct child of POS_STATISTICS, always visible.
	 */
	public static final Privilege					INVENTORY_REPORT_FOR_SINGLE_PRODUCT	= new Privilege(
																								13115,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.INVENTORY_REPORT_FOR_SINGLE_PRODUCT.Name",
																										"Printout inventory for a single product"),
																								I18n.i18n(
																										"Privilege.INVENTORY_REPORT_FOR_SINGLE_PRODUCT.Description",
																										"A user with this privilege can printout inventory for a single product"));
	
	/**
	 * Sibling of the single-product inventory right, with its own id.
	 */
	public static final Privilege					INVENTORY_REPORT_FOR_ALL_PRODUCTS	= new Privilege(
																								13116,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.INVENTORY_REPORT_FOR_ALL_PRODUCTS.Name",
																										"Printout inventory for all product"),
																								I18n.i18n(
																										"Privilege.INVENTORY_REPORT_FOR_ALL_PRODUCTS.Description",
																										"A user with this privilege can printout inventory for all products"));
	
	/**
	 * Root of the all-tips statistics entries and their five interval children.
	 */
	public static final Privilege					POS_STATISTICS_FOR_ALL_TIPS			= new Privilege(
																								13126,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.POS_STATISTICS_FOR_ALL_TIPS.Name",
																										"All tips statistics"),
																								I18n.i18n(
																										"Privilege.POS_STATISTICS_FOR_ALL_TIPS.Description",
																										"A user with this privilege can look at all tips statistics"));
	
	/**
	 * First all-tips interval right.
	 */
	public static final Privilege					POS_STATISTICS_FOR_ALL_TIPS_CURRENT_SALES_INTERVAL	= new Privilege(
																												131261,
																												Privilege.POS_STATISTICS_FOR_ALL_TIPS,
																												I18n.i18n(
																														"Privilege.POS_STATISTICS_FOR_ALL_TIPS_CURRENT_SALES_INTERVAL.Name",
																														"Current sales interval"),
																												I18n.i18n(
																														"Privilege.POS_STATISTICS_FOR_ALL_TIPS_CURRENT_SALES_INTERVAL.Description",
																														"A user with this privilege can look at all tips statistics for current sales interval in POS"));
	
	/**
	 * All-tips previous sales interval.
	 */
	public static final Privilege					POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_SALES_INTERVAL	= new Privilege(
																												131262,
																												Privilege.POS_STATISTICS_FOR_ALL_TIPS,
																												I18n.i18n(
																														"Privilege.POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_SALES_INTERVAL.Name",
																														"Previous sales interval"),
																												I18n.i18n(
																														"Privilege.POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_SALES_INTERVAL.Description",
																														"A user with this privilege can look at all tips statistics for previous sales interval in POS"));
	
	/**
	 * All-tips current month.
	 */
	public static final Privilege					POS_STATISTICS_FOR_ALL_TIPS_CURRENT_MONTH	= new Privilege(
																										131263,
																										Privilege.POS_STATISTICS_FOR_ALL_TIPS,
																										I18n.i18n(
																												"Privilege.POS_STATISTICS_FOR_ALL_TIPS_CURRENT_MONTH.Name",
																												"Current month"),
																										I18n.i18n(
																												"Privilege.POS_STATISTICS_FOR_ALL_TIPS_CURRENT_MONTH.Description",
																												"A user with this privilege can look at all tips statistics for current month in POS"));
	
	/**
	 * All-tips previous month.
	 */
	public static final Privilege					POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_MONTH	= new Privilege(
																										131264,
																										Privilege.POS_STATISTICS_FOR_ALL_TIPS,
																										I18n.i18n(
																												"Privilege.POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_MONTH.Name",
																												"Previous month"),
																										I18n.i18n(
																												"Privilege.POS_STATISTICS_FOR_ALL_TIPS_PREVIOUS_MONTH.Description",
																												"A user with this privilege can look at all tips statistics for previous month in POS"));
	
	/**
	 * All-tips date interval.
	 */
	public static final Privilege					POS_STATISTICS_FOR_ALL_TIPS_DATE_INTERVAL	= new Privilege(
																										131265,
																										Privilege.POS_STATISTICS_FOR_ALL_TIPS,
																										I18n.i18n(
																												"Privilege.POS_STATISTICS_FOR_ALL_TIPS_DATE_INTERVAL.Name",
																												"Date interval"),
																										I18n.i18n(
																												"Privilege.POS_STATISTICS_FOR_ALL_TIPS_DATE_INTERVAL.Description",
																												"A user with this privilege can look at all tips statistics for date interval in POS"));
	
	/**
	 * The lambda makes this right visible only when GlobalSettings reports that visibility rules
	 * for POS statistics and inventory are in use; without those rules the right would have
	 * nothing to override.
	 */
	public static final Privilege					VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES	= new Privilege(
																										13505,
																										Privilege.POS_STATISTICS,
																										I18n.i18n(
																												"Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES.Name",
																												"View POS statistics for all product types"),
																										I18n.i18n(
																												"Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES.Description",
																												"User with this privilege can can see statistics in POS for all product types. Including product types with setting Visible in POS statistics disabled."), () -> GlobalSettings.getInstance().isUseVisibilityInPosStatisticsAndInventory());
	
	/**
	 * Uses the same transient-stock setting as ENTER_TRANSIENTLY_STOCK, but sits under
	 * POS_STATISTICS instead of SALE.
	 */
	public static final Privilege					VIEW_TRANSIENT_STOCK	= new Privilege(
																				13506,
																				Privilege.POS_STATISTICS,
																				I18n.i18n("Privilege.VIEW_TRANSIENT_STOCK.Name",
																						"View transient stock"),
																				I18n.i18n("Privilege.VIEW_TRANSIENT_STOCK.Description",
																						"User with this privilege can view transient stock in POS"),
																						() -> GlobalSettings.getInstance().isTransientlyStockInUse());
	
	/**
	 * Parent of the five Z report interval rights below.
	 */
	public static final Privilege					PRINT_Z_REPORT	= new Privilege(
																				13121,
																				Privilege.POS_STATISTICS,
																				I18n.i18n("Privilege.PRINT_Z_REPORT.Name",
																						"Print Z/X report"),
																				I18n.i18n("Privilege.PRINT_Z_REPORT.Description",
																						"A user with this privilege can print Z/X report. X-Report will be printed when sale is in progress, otherwise Z-Report will be printed."));
	
	/**
	 * First Z report interval right; its parent is PRINT_Z_REPORT, declared just above.
	 */
	public static final Privilege					PRINT_Z_REPORT_CURRENT_SALES_INTERVAL	= new Privilege(
																										131211,
																										Privilege.PRINT_Z_REPORT,
																										I18n.i18n(
																												"Privilege.PRINT_Z_REPORT_CURRENT_SALES_INTERVAL.Name",
																												"Current sales interval"),
																										I18n.i18n(
																												"Privilege.PRINT_Z_REPORT_CURRENT_SALES_INTERVAL.Description",
																												"A user with this privilege can print Z report for current sales interval in POS"));
	
	/**
	 * Z report previous sales interval.
	 */
	public static final Privilege					PRINT_Z_REPORT_PREVIOUS_SALES_INTERVAL	= new Privilege(
																										131212,
																										Privilege.PRINT_Z_REPORT,
																										I18n.i18n(
																												"Privilege.PRINT_Z_REPORT_PREVIOUS_SALES_INTERVAL.Name",
																												"Previous sales interval"),
																										I18n.i18n(
																												"Privilege.PRINT_Z_REPORT_PREVIOUS_SALES_INTERVAL.Description",
																												"A user with this privilege can print Z report for previous sales interval in POS"));
	
	/**
	 * Z report current month.
	 */
	public static final Privilege					PRINT_Z_REPORT_CURRENT_MONTH	= new Privilege(
																								131213,
																								Privilege.PRINT_Z_REPORT,
																								I18n.i18n(
																										"Privilege.PRINT_Z_REPORT_CURRENT_MONTH.Name",
																										"Current month"),
																								I18n.i18n(
																										"Privilege.PRINT_Z_REPORT_CURRENT_MONTH.Description",
																										"A user with this privilege can print Z report for current month in POS"));
	
	/**
	 * Z report previous month.
	 */
	public static final Privilege					PRINT_Z_REPORT_PREVIOUS_MONTH	= new Privilege(
																								131214,
																								Privilege.PRINT_Z_REPORT,
																								I18n.i18n(
																										"Privilege.PRINT_Z_REPORT_PREVIOUS_MONTH.Name",
																										"Previous month"),
																								I18n.i18n(
																										"Privilege.PRINT_Z_REPORT_PREVIOUS_MONTH.Description",
																										"A user with this privilege can print Z report for previous month in POS"));
	
	/**
	 * Z report date interval.
	 */
	public static final Privilege					PRINT_Z_REPORT_DATE_INTERVAL	= new Privilege(
																								131215,
																								Privilege.PRINT_Z_REPORT,
																								I18n.i18n(
																										"Privilege.PRINT_Z_REPORT_DATE_INTERVAL.Name",
																										"Date interval"),
																								I18n.i18n(
																										"Privilege.PRINT_Z_REPORT_DATE_INTERVAL.Description",
																										"A user with this privilege can print Z report for date interval in POS"));
	
	/**
	 * Direct child of POS_STATISTICS, always visible.
	 */
	public static final Privilege					PRINT_BY_SALES_AGENT_PER_HOURS		= new Privilege(
																								13123,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.PRINT_BY_SALES_AGENT_PER_HOURS.Name",
																										"Print statistics by sales agent per hours"),
																								I18n.i18n(
																										"Privilege.PRINT_BY_SALES_AGENT_PER_HOURS.Description",
																										"A user with this privilege is allowed to print statistics by sales agent per hours in cash register"));
	
	/**
	 * Its anonymous resolver checks the deliveries-checkouts module, which is the same check the
	 * module constructor would install; it is simply written out by hand.
	 */
	public static final Privilege					VIEW_ALL_USERS_DELIVERY_CHECKOUTS	= new Privilege(
																								131401,
																								Privilege.POS_STATISTICS,
																								I18n.i18n(
																										"Privilege.VIEW_ALL_USERS_DELIVERY_CHECKOUTS.Name",
																										"View delivery checkouts from all users"),
																								I18n.i18n(
																										"Privilege.VIEW_ALL_USERS_DELIVERY_CHECKOUTS.Description",
																										"A user with this privilege is allowed to se all delivery checkouts from all users"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return GlobalSettings
																												.getInstance()
																												.isModuleEnabled(
																														AdvantikModule.DELIVERIES_CHECKOUTS);
																									}
																								});
	
	/**
	 * Comes after the statistics entries, but its parent is SALE.
	 */
	public static final Privilege					SHOW_REVENUE_WHILE_RETURN_TILL		= new Privilege(
																								13124,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.SHOW_REVENUE_WHILE_RETURN_TILL.Name",
																										"Show revenue while return till"),
																								I18n.i18n(
																										"Privilege.SHOW_REVENUE_WHILE_RETURN_TILL.Description",
																										"A user with this privilege will be shown his revenue in till return form"));

	/**
	 * Child of SALE, always visible.
	 */
	public static final Privilege					OPEN_CASH_DRAWER				= new Privilege(
																								13125,
																								Privilege.SALE,
																								I18n.i18n(
																										"Privilege.OPEN_CASH_DRAWER.Name",
																										"Can manually open cash drawer"),
																								I18n.i18n(
																										"Privilege.OPEN_CASH_DRAWER.Description",
																										"A user with this privilege can open cash drawer by clicking on button in cash register."));
	// Manager
	public static final Privilege					MANAGER_MENU						= new Privilege(
																								13111,
																								Privilege.APPLICATION,
																								I18n.i18n("Privilege.MANAGER_MENU.Name",
																										"menuBar"),
																								I18n.i18n("Privilege.MANAGER_MENU.Description",
																										"mm"));
	
	/**
	 * Parent of TOOLS_IMPORT_CSV_DATA, EXPORT_MAIN and TOOLS_DATABASE_BACKUP. Its own parent is
	 * MANAGER_MENU, declared just above.
	 */
	public static final Privilege					EXPORT								= new Privilege(
																								1211,
																								Privilege.MANAGER_MENU,
																								I18n.i18n(
																										"Privilege.EXPORT.Name",
																										"Application capabilities"),
																								I18n.i18n(
																										"Privilege.EXPORT.Description",
																										"Application Capabilities - for hardcoded users only"));
	
	/**
	 * Despite the TOOLS prefix, its parent is EXPORT, not TOOLS_MENU. It is also bound to the
	 * data-import module, so it is hidden when that module is off.
	 */
	public static final Privilege					TOOLS_IMPORT_CSV_DATA				= new Privilege(
																								141606,
																								Privilege.EXPORT,
																								I18n.i18n(
																										"Privilege.TOOLS_IMPORT_CSV_DATA.Name",
																										"Import CSV data"),
																								I18n.i18n(
																										"Privilege.TOOLS_IMPORT_CSV_DATA.Description",
																										"User with this privilege is allowed to import data from .csv files"),
																								AdvantikModule.DATA_IMPORT);
	
	/**
	 * Always-visible child of EXPORT.
	 */
	public static final Privilege					EXPORT_MAIN			 				= new Privilege(
																								1416102,
																								Privilege.EXPORT,
																								I18n.i18n(
																										"Privilege.EXPORT_MAIN.Name",
																										"Export main"),
																								I18n.i18n(
																										"Privilege.EXPORT_MAIN.Description",
																										"User with this privilege is allowed to use File -> Export -> Export option"));
	
	/**
	 * Always-visible child of EXPORT.
	 */
	public static final Privilege					TOOLS_DATABASE_BACKUP				= new Privilege(
																								141614,
																								Privilege.EXPORT,
																								I18n.i18n(
																										"Privilege.TOOLS_DATABASE_BACKUP.Name",
																										"Backup database"),
																								I18n.i18n(
																										"Privilege.TOOLS_DATABASE_BACKUP.Description",
																										"User with this privilege is allowed to backup database"));
	
	/**
	 * Root of the largest manager-menu subtree. Most constants down to
	 * CLOSE_CONSUMPTION_IN_MEAL_PLANNER name it, or DATA_ACCESS beneath it, as parent.
	 */
	public static final Privilege					SALES_MENU							= new Privilege(
																								2415,
																								Privilege.MANAGER_MENU,
																								I18n.i18n("Privilege.SALES_MENU.Name",
																										"Sales"),
																								I18n.i18n("Privilege.SALES_MENU.Description",
																										"salesMenu"));
	
	/**
	 * Child of SALES_MENU. Its field name differs from SALES_MENU by one letter, which is enough
	 * to give it distinct I18n keys.
	 */
	public static final Privilege					SALE_MENU							= new Privilege(
																								24151,
																								Privilege.SALES_MENU,
																								I18n.i18n("Privilege.SALE_MENU.Name",
																										"Sale"),
																								I18n.i18n("Privilege.SALE_MENU.Description",
																										"saleMenu"));
	/**
	 * Despite the TOOLS prefix, its parent is SALES_MENU.
	 */
	public static final Privilege					TOOLS_ORDERLINE_SEARCH				= new Privilege(
																								141607,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.TOOLS_ORDERLINE_SEARCH.Name",
																										"Order line search"),
																								I18n.i18n(
																										"Privilege.TOOLS_ORDERLINE_SEARCH.Description",
																										"User with this privilege is allowed search for order lines with specific filter condition"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					DOCUMENT_LINES						= new Privilege(
																								24160,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.DOCUMENT_LINES.Name",
																										"Document lines"),
																								I18n.i18n(
																										"Privilege.DOCUMENT_LINES.Description",
																										"User with this privilege is allowed to access document lines"));
	
	/**
	 * Parent is SALES_MENU, not SALE. This is the manager-side counterpart of the cash-register
	 * order-line rights under EDITING_ORDERLINES.
	 */
	public static final Privilege					EDIT_INVOICE_LINES					= new Privilege(
																								13316,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.EDIT_INVOICE_LINES.Name",
																										"Edit invoice lines"),
																								I18n.i18n(
																										"Privilege.EDIT_INVOICE_LINES.Description",
																										"A user with this privilege can add, delete or modify invoice lines in Manager Menu Sales/Invoice lines."));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					ISSUED_DOCUMENTS					= new Privilege(
																								24159,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.ISSUED_DOCUMENTS.Name",
																										"Issued documents"),
																								I18n.i18n(
																										"Privilege.ISSUED_DOCUMENTS.Description",
																										"User with this privilege is allowed to access issued documents"));
	
	/**
	 * Repeats the restaurant-or-write-offs-module test of ISSUE_WRITE_OFF in its own anonymous
	 * class.
	 */
	public static final Privilege					ISSUED_WRITE_OFFS				= new Privilege(
																								24164,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.ISSUED_WRITE_OFFS.Name",
																										"Issued write offs"),
																								I18n.i18n(
																										"Privilege.ISSUED_WRITE_OFFS.Description",
																										"User with this privilege is allowed to access issued write offs"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return OrganizationUnitSettings
																												.getInstance()
																												.isRestaurant()
																												|| GlobalSettings
																														.getInstance()
																														.isModuleEnabled(
																																AdvantikModule.WRITE_OFFS);
																									}
																								});
	
	/**
	 * Visible only when the default party reports itself as non-fiscal; CHANGE_INVOICE_NUMBER uses
	 * the identical test.
	 */
	public static final Privilege					CHANGE_INVOICE_DATE					= new Privilege(
																								13300,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.CHANGE_INVOICE_DATE.Name",
																										"Edit Invoice Date"),
																								I18n.i18n(
																										"Privilege.CHANGE_INVOICE_DATE.Description",
																										"editInvoiceDate"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										// Party.defaultParty() is called on each check, so
																										// the answer follows whichever party is the default
																										// at that moment.
																										return Party.defaultParty()
																												.isNonFiscalParty();
																									}
																								});
	
	/**
	 * Same non-fiscal-party rule as CHANGE_INVOICE_DATE.
	 */
	public static final Privilege					CHANGE_INVOICE_NUMBER				= new Privilege(
																								13301,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.CHANGE_INVOICE_NUMBER.Name",
																										"Edit Invoice Number"),
																								I18n.i18n(
																										"Privilege.CHANGE_INVOICE_NUMBER.Description",
																										"editInvoiceNumber"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return Party.defaultParty()
																												.isNonFiscalParty();
																									}
																								});

	/**
	 * Unlike the invoice date and number rights just above, this one has no resolver and is always
	 * visible.
	 */
	public static final Privilege					CHANGE_DISPATCH_DOCUMENT_NUMBER		= new Privilege(
																								13320,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.CHANGE_DISPATCH_DOCUMENT_NUMBER.Name",
																										"Edit Dispatch Document Number"),
																								I18n.i18n(
																										"Privilege.CHANGE_DISPATCH_DOCUMENT_NUMBER.Description",
																										"User with this privilege is allowed to change numbers of dispatch documents"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					GROUP_INVOICE						= new Privilege(
																								24155,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.GROUP_INVOICE.Name",
																										"Group Invoice"),
																								I18n.i18n(
																										"Privilege.GROUP_INVOICE.Description",
																										"groupInvoice"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					INDEBTED_PARTIES					= new Privilege(
																								24161,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.INDEBTED_PARTIES.Name",
																										"Indebted parties"),
																								I18n.i18n(
																										"Privilege.INDEBTED_PARTIES.Description",
																										"User with this privilege is allowed to access Indebted parties"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					SALES_INTERVAL						= new Privilege(
																								24154,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.SALES_INTERVAL.Name",
																										"Sales Interval"),
																								I18n.i18n(
																										"Privilege.SALES_INTERVAL.Description",
																										"salesInterval"));
	
	/**
	 * Intermediate parent for SALES_DATA_LOCK_DATE and SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE; it
	 * sits under SALES_MENU itself.
	 */
	public static final Privilege					DATA_ACCESS							= new Privilege(
																								2415711,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.DATA_ACCESS.Name",
																										"Data access"),
																								I18n.i18n(
																										"Privilege.DATA_ACCESS.Description",
																										"Data access"));
	
	/**
	 * First child of DATA_ACCESS.
	 */
	public static final Privilege					SALES_DATA_LOCK_DATE				= new Privilege(
																								24157,
																								Privilege.DATA_ACCESS,
																								I18n.i18n(
																										"Privilege.SALES_DATA_LOCK_DATE.Name",
																										"Sales data lock date"),
																								I18n.i18n(
																										"Privilege.SALES_DATA_LOCK_DATE.Description",
																										"User with this privilege is allowed to modify sales data lock date"));
	
	/**
	 * Second child of DATA_ACCESS.
	 */
	public static final Privilege					SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE	= new Privilege(
																									24158,
																									Privilege.DATA_ACCESS,
																									I18n.i18n(
																											"Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE.Name",
																											"Sales data open for bookkeeping"
																											),
																									I18n.i18n(
																											"Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE.Description",
																											"User with this privilege is allowed to modify the date by which orders are open for bookkeeping"));
	
	/**
	 * Its parent is SALES_MENU, so in this tree the purchase entry is nested inside the sales one.
	 */
	public static final Privilege					PURCHASE_MENU						= new Privilege(
																								24152,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.PURCHASE_MENU.Name",
																										"Purchase"),
																								I18n.i18n(
																										"Privilege.PURCHASE_MENU.Description",
																										"purchaseMenu"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					CHANGE_RECEIVED_DOCUMENT_NUMBER		= new Privilege(
																								13319,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.CHANGE_RECEIVED_DOCUMENT_NUMBER.Name",
																										"Edit Received Invoice Number"),
																								I18n.i18n(
																										"Privilege.CHANGE_RECEIVED_DOCUMENT_NUMBER.Description",
																										"User with this privilege is allowed to change numbers on received invoices"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					INVENTORY_TRANSFER					= new Privilege(
																								141221,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.INVENTORY_TRANSFER.Name",
																										"Inventory Transfer"),
																								I18n.i18n(
																										"Privilege.INVENTORY_TRANSFER.Description",
																										"User with this privilege is allowed make inventory transfers"));
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					EDIT_INVENTORY						= new Privilege(
																								14123,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.EDIT_INVENTORY.Name",
																										"Edit inventory"),
																								I18n.i18n(
																										"Privilege.EDIT_INVENTORY.Description",
																										"User with this privilege is allowed to edit inventory"));
	
	/**
	 * Bound to the supplier-pricelists module through the module constructor.
	 */
	public static final Privilege					DELETE_SUPPLIERS_PRICELIST			= new Privilege(
																								24163,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.DELETE_SUPPLIERS_PRICELIST.Name",
																										"Delete suppliers pricelist"),
																								I18n.i18n(
																										"Privilege.DELETE_SUPPLIERS_PRICELIST.Description",
																										"User with this privilege is allowed to delete suppliers pricelist"),
																								AdvantikModule.SUPPLIER_PRICELISTS);
	
	/**
	 * Always-visible child of SALES_MENU.
	 */
	public static final Privilege					WORKLOG								= new Privilege(
																								24153,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.WORKLOG.Name",
																										"Worklog"),
																								I18n.i18n(
																										"Privilege.WORKLOG.Description",
																										"worklogMenu"));
	
	/**
	 * Bound to the bank-statements module. BANK_STATEMENT_LOCKING uses the same module, so both
	 * follow one switch.
	 */
	public static final Privilege					BANK_STATEMENTS						= new Privilege(
																								241571,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.BANK_STATEMENTS.Name",
																										"BankStatements"),
																								I18n.i18n(
																									"Privilege.BANK_STATEMENTS.Description",
																									"User with this privilege is allowed to access bank statements"),
																									AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS);
	
	/**
	 * Same module as BANK_STATEMENTS, with its own id.
	 */
	public static final Privilege					BANK_STATEMENT_LOCKING				= new Privilege(
																								241572,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.BANK_STATEMENT_LOCKING.Name",
																										"BankStatementLocking"),
																								I18n.i18n(
																									"Privilege.BANK_STATEMENT_LOCKING.Description",
																									"User with this privilege is allowed to lock and unlock bank statements"),
																									AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS);
	
	/**
	 * Visible only when the unit is not a restaurant, the inverse of the rule on
	 * ISSUE_REPRESENTATION and REPRINT_REPRESENTATION.
	 */
	public static final Privilege					DEBTS								= new Privilege(
																								24162,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.DEBTS.Name",
																										"Debts"),
																								I18n.i18n(
																										"Privilege.DEBTS.Description",
																										"Debts"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return !OrganizationUnitSettings
																												.getInstance()
																												.isRestaurant();
																									}
																								});
	
	/**
	 * The lambda asks the default party for the check named in it on every call, so visibility
	 * follows the current default party rather than a module or unit setting.
	 */
	public static final Privilege					ADYEN_FUND_TRANSFERS				= new Privilege(
																								24165,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.ADYEN_FUND_TRANSFERS.Name",
																										"Adyen fund transfers"),
																								I18n.i18n(
																										"Privilege.ADYEN_FUND_TRANSFERS.Description",
																										"User with this privilege can transfer funds between balance account on Adyen platform"),
																								() -> Party.defaultParty().isQuasara());
	
	/**
	 * Visible when either the manufacturing or the daily-offers module is enabled.
	 * TOOLS_MEAL_PLANNER requires manufacturing alone, so with only daily offers enabled this
	 * right shows but the meal planner tool right does not.
	 */
	public static final Privilege					CLOSE_CONSUMPTION_IN_MEAL_PLANNER	= new Privilege(
																								13524,
																								Privilege.SALES_MENU,
																								I18n.i18n(
																										"Privilege.CLOSE_CONSUMPTION_IN_MEAL_PLANNER.Name",
																										"Allow the user to close consumption in meal planner"),
																								I18n.i18n(
																										"Privilege.CLOSE_CONSUMPTION_IN_MEAL_PLANNER.Description",
																										"User with this privilege can to close consumption in meal planner."),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										// GlobalSettings.getInstance() is called twice; the
																										// second call only happens when the first module is
																										// disabled, because || short-circuits.
																										return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING)
																												|| GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS);
																									}
																								});
	
	// Archive
	public static final Privilege					ARCHIVE_MENU						= new Privilege(
																								1413,
																								Privilege.MANAGER_MENU,
																								I18n.i18n("Privilege.ARCHIVE_MENU.Name",
																										"Statistics"),
																								I18n.i18n(
																										"Privilege.ARCHIVE_MENU.Description",
																										"statisticsMenu"));
	
	/**
	 * First child of ARCHIVE_MENU, declared just above; the statistics-menu reports follow.
	 */
	public static final Privilege					SALE_BY_PRODUCTS					= new Privilege(
																								14132,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.SALE_BY_PRODUCTS.Name",
																										"Sale By Products"),
																								I18n.i18n(
																										"Privilege.SALE_BY_PRODUCTS.Description",
																										"saleByProducts"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_SALE_BY_ORG_UNITS				= new Privilege(
																								14136,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_ORG_UNITS.Name",
																										"Sale by organization units"),
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_ORG_UNITS.Description",
																										"Sale by organization units"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_SALE_BY_USERS					= new Privilege(
																								14137,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_USERS.Name",
																										"Sale by users"),
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_USERS.Description",
																										"saleByUsers"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_VAT_REPORT						= new Privilege(
																								14138,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_VAT_REPORT.Name",
																										"Vat Report"),
																								I18n.i18n(
																										"Privilege.VIEW_VAT_REPORT.Description",
																										"vatReport"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_SALE_BY_PURCHASER_REPORT		= new Privilege(
																								14142,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_PURCHASER_REPORT.Name",
																										"Sale by purchaser report"),
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_PURCHASER_REPORT.Description",
																										"A user with this privilege can view sale by purchaser report in Statistics"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_ENTERED_AND_BILLED_REPORT		= new Privilege(
																								14145,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_ENTERED_AND_BILLED_REPORT.Name",
																										"Entered and billed report"),
																								I18n.i18n(
																										"Privilege.VIEW_ENTERED_AND_BILLED_REPORT.Description",
																										"A user with this privilege can view entered and billed report in Statistics"));

	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_BOOK_OF_INVOICES_REPORT		= new Privilege(
																								14147,
																									Privilege.ARCHIVE_MENU,
																									I18n.i18n(
																											"Privilege.VIEW_BOOK_OF_INVOICES_REPORT.Name",
																											"Book of invoices"),
																									I18n.i18n(
																											"Privilege.VIEW_BOOK_OF_INVOICES_REPORT.Description",
																											"A user with this privilege can view book of invoices"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_TILL_EVENTS_BY_USERS			= new Privilege(
																								14144,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_TILL_EVENTS_BY_USERS.Name",
																										"Till events by users"),
																								I18n.i18n(
																										"Privilege.VIEW_TILL_EVENTS_BY_USERS.Description",
																										"A user with this privilege can search and view till events by users in Statistics"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_SALE_BY_DATE_INTERVALS_REPORT	= new Privilege(
																								14146,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_DATE_INTERVALS_REPORT.Name",
																										"Sale by time intervals"),
																								I18n.i18n(
																										"Privilege.VIEW_SALE_BY_DATE_INTERVALS_REPORT.Description",
																										"A user with this privilege can view sale by time intervals report in Statistics"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_PAYMENTS_REPORT				= new Privilege(
																								14148,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_PAYMENTS_REPORT.Name",
																										"Payments report"),
																								I18n.i18n(
																										"Privilege.VIEW_PAYMENTS_REPORT.Description",
																										"A user with this privilege can view payments report in Statistics"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					WORK_LOG_RECORDS					= new Privilege(
																								14133,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.WORK_LOG_RECORDS.Name",
																										"Work log"),
																								I18n.i18n(
																										"Privilege.WORK_LOG_RECORDS.Description",
																										"workLogRecords"));

	/**
	 * Third place that repeats the card-plugin test, after FILL_PREPAID_CARDS and
	 * EDIT_CARD_EVENTS.
	 */
	public static final Privilege					VIEW_CARDS_STATISTICS				= new Privilege(
			14149,
			Privilege.ARCHIVE_MENU,
			I18n.i18n(
					"Privilege.VIEW_CARDS_STATISTICS.Name",
					"Cards report"),
			I18n.i18n(
					"Privilege.VIEW_CARDS_STATISTICS.Description",
					"A user with this privilege can view prepaid report in Statistics"),
		new PrivilegeVisibilityResolver() {

				@Override
				public boolean isVisible() {
					return OrganizationUnitSettings
							.getInstance()
							.getCardPluginClassName() != null;
				}
		});

	/**
	 * Always-visible report right under ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_X_REPORT_PRINT_COUNTS		= new Privilege(
			14155,
				Privilege.ARCHIVE_MENU,
				I18n.i18n(
						"Privilege.VIEW_X_REPORT_PRINT_COUNTS.Name",
						"X-Report print counts report"),
				I18n.i18n(
						"Privilege.VIEW_X_REPORT_PRINT_COUNTS.Description",
						"A user with this privilege can view X-Report print counts report in Statistics"));

	/**
	 * Always-visible report right under ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_RECEIPT_PRINT_COUNTS		= new Privilege(
			14156,
				Privilege.ARCHIVE_MENU,
				I18n.i18n(
						"Privilege.VIEW_RECEIPT_PRINT_COUNTS.Name",
						"Invoice print counts report"),
				I18n.i18n(
						"Privilege.VIEW_RECEIPT_PRINT_COUNTS.Description",
						"A user with this privilege can view invoice print counts report in Statistics"));

	/**
	 * Always-visible report right under ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_CANCELLED_INVOICES_REPORT	= new Privilege(14157,
			Privilege.ARCHIVE_MENU,
			I18n.i18n(
					"Privilege.VIEW_CANCELLED_INVOICES_REPORT.Name",
					"Cancelled invoices report"),
			I18n.i18n(
					"Privilege.VIEW_CANCELLED_INVOICES_REPORT.Description",
					"A user with this privilege can view cancelled invoices report in Statistics"));

	/**
	 * Always-visible report right under ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_SALE_COMPARE_REPORT		= new Privilege(
			14160,
				Privilege.ARCHIVE_MENU,
				I18n.i18n(
						"Privilege.VIEW_SALE_COMPARE_REPORT.Name",
						"Sale compare"),
				I18n.i18n(
						"Privilege.VIEW_SALE_COMPARE_REPORT.Description",
						"A user with this privilege can view sale compare report in Statistics"));
	
	/**
	 * Child of ARCHIVE_MENU, even though PURCHASE_MENU itself sits under SALES_MENU.
	 */
	public static final Privilege					PURCHASE_BY_PRODUCTS				= new Privilege(
																								14140,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.PURCHASE_BY_PRODUCTS.Name",
																										"Purchase By Products"),
																								I18n.i18n(
																										"Privilege.PURCHASE_BY_PRODUCTS.Description",
																										"purchaseByProducts"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					STOCK_OVERVIEW						= new Privilege(
																								14122,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.STOCK_OVERVIEW.Name",
																										"Stock overview"),
																								I18n.i18n(
																										"Privilege.STOCK_OVERVIEW.Description",
																										"User with this privilege is allowed to access Stock overview"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					GOODS_CONSUMPTION					= new Privilege(
																								14150,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.GOODS_CONSUMPTION.Name",
																										"Goods consumption report"),
																								I18n.i18n(
																										"Privilege.GOODS_CONSUMPTION.Description",
																										"A user with this privilege can view goods consumption report in Statistics"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_CONSUMPTION_BY_DOCUMENTS		= new Privilege(
																								14141,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.VIEW_CONSUMPTION_BY_DOCUMENTS.Name",
																										"Consumption by documents"),
																								I18n.i18n(
																										"Privilege.VIEW_CONSUMPTION_BY_DOCUMENTS.Description",
																										"A user with this privilege can view consumption by documents report in Statistics"));
	
	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					PRINT_INVENTORY_ENTRY				= new Privilege(
																								141222,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.PRINT_INVENTORY_ENTRY.Name",
																										"Print inventory entry"),
																								I18n.i18n(
																										"Privilege.PRINT_INVENTORY_ENTRY.Description",
																										"User with this privilege is allowed to print inventory entry"));

	/**
	 * Always-visible child of ARCHIVE_MENU.
	 */
	public static final Privilege					VIEW_INVENTORY_REPORT					= new Privilege(
			14161,
			Privilege.ARCHIVE_MENU,
			I18n.i18n(
					"Privilege.VIEW_INVENTORY_REPORT.Name",
					"Inventory report"),
			I18n.i18n(
					"Privilege.VIEW_INVENTORY_REPORT.Description",
					"A user with this privilege can view inventory report"));

	/**
	 * Hidden when Party.isDefaultPartyInSlovenia() returns true and shown otherwise; the static
	 * check runs on each isVisible call.
	 */
	public static final Privilege					VIEW_SALES_JOURNAL						= new Privilege(
			14162,
			Privilege.ARCHIVE_MENU,
			I18n.i18n(
					"Privilege.VIEW_SALES_JOURNAL.Name",
					"Sales journal"),
			I18n.i18n(
					"Privilege.VIEW_SALES_JOURNAL.Description",
					"A user with this privilege can view sales journal in Statistics"),
				new PrivilegeVisibilityResolver() {
				@Override
				public boolean isVisible() {
					return !Party.isDefaultPartyInSlovenia();
				}
			});

	// Lists of Values
	public static final Privilege					LIST_OF_VALUES_MENU					= new Privilege(
																								1411,
																								Privilege.MANAGER_MENU,
																								I18n.i18n(
																										"Privilege.LIST_OF_VALUES_MENU.Name",
																										"Lists of Values Menu"),
																								I18n.i18n(
																										"Privilege.LIST_OF_VALUES_MENU.Description",
																										"listOfValuesMenu"));
	
	/**
	 * Bound to the order-preparation module. AREAS_OF_ORDER_PREPARATION_POINTS_LOV and
	 * ADMINISTER_OTHER_BUSINESS_UNITS_CATALOG_PRODUCT_PREPARATION_POINTS use the same module, so
	 * the three follow one switch.
	 */
	public static final Privilege					COMMENTS_LOV							= new Privilege(
																								 1411121,
																									Privilege.LIST_OF_VALUES_MENU,
																									I18n.i18n(
																											"Privilege.COMMENTS_LOV.Name",
																											"Comments"
																											),
																									I18n.i18n(
																											"Privilege.COMMENTS_LOV.Description",
																											"User with this privilege is allowed to edit coments"),
																											AdvantikModule.ORDER_PREPARATION);
	
	/**
	 * Second of the three rights bound to the order-preparation module.
	 */
	public static final Privilege					AREAS_OF_ORDER_PREPARATION_POINTS_LOV	= new Privilege(14120,
			Privilege.LIST_OF_VALUES_MENU,
			I18n.i18n(
					"Privilege.AREAS_OF_ORDER_PREPARATION_POINTS_LOV.Name",
					"Order preparation points"),
			I18n.i18n(
					"Privilege.AREAS_OF_ORDER_PREPARATION_POINTS_LOV.Description",
					"User with this privilege is allowed to manage order preparation points"),
				AdvantikModule.ORDER_PREPARATION);
	
	/**
	 * Always-visible child of LIST_OF_VALUES_MENU.
	 */
	public static final Privilege					AREAS_OF_SERVICE_LOV				= new Privilege(
																								14119,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.AREAS_OF_SERVICE_LOV.Name",
																										"Areas of Service"),
																								I18n.i18n(
																										"Privilege.AREAS_OF_SERVICE_LOV.Description",
																										"serviceAreas"));
	
	/**
	 * Parent of ADD_NEW_CATALOG.
	 */
	public static final Privilege					CATALOGS_LOV						= new Privilege(
																								141172,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.CATALOGS_LOV.Name",
																										"Catalogs"),
																								I18n.i18n(
																										"Privilege.CATALOGS_LOV.Description",
																										"catalogs"));
	
	/**
	 * Visibility depends on the logged-in user: User.currentUser().isHardcoded() is evaluated on
	 * each call, so the same constant can be visible for one session and hidden for another.
	 */
	public static final Privilege					ADD_NEW_CATALOG						= new Privilege(
																								13404,
																								Privilege.CATALOGS_LOV,
																								I18n.i18n(
																										"Privilege.ADD_NEW_CATALOG.Name",
																										"Add catalog"),
																								I18n.i18n(
																										"Privilege.ADD_NEW_CATALOG.Description",
																										"A user with this privilege can add a new catalog"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return User.currentUser()
																												.isHardcoded();
																									}
																								});
	
	/**
	 * Always-visible child of LIST_OF_VALUES_MENU.
	 */
	public static final Privilege					PRODUCTS_LOV						= new Privilege(
																								14117,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.PRODUCTS_LOV.Name",
																										"Products"),
																								I18n.i18n(
																										"Privilege.PRODUCTS_LOV.Description",
																										"product"));
	
	/**
	 * Its parent is LIST_OF_VALUES_MENU, not PRODUCTS_LOV, so it appears as a sibling of the
	 * product list rather than beneath it.
	 */
	public static final Privilege					EDIT_PRODUCT_TYPE					= new Privilege(
																								13305,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.EDIT_PRODUCT_TYPE.Name",
																										"Edit product types"),
																								I18n.i18n(
																										"Privilege.EDIT_PRODUCT_TYPE.Description",
																										"Can edit, clone or delete existing product types and add new product types"));
	
	/**
	 * Always-visible child of LIST_OF_VALUES_MENU.
	 */
	public static final Privilege					PAYMENT_METHODS_LOV						= new Privilege(1411113,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.PAYMENT_METHODS_LOV.Name",
																										"PaymentMethod"),
																								I18n.i18n(
																										"Privilege.PAYMENT_METHODS_LOV.Description",
																										"paymentMethod"));


	/**
	 * Parent of CHANGE_RELATIONSHIPS_OF_DEFAULT_PARTY, which is declared further down.
	 */
	public static final Privilege					PARTNERS_LOV						= new Privilege(
																								14114,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.PARTNERS_LOV.Name",
																										"Partners"),
																								I18n.i18n(
																										"Privilege.PARTNERS_LOV.Description",
																										"partners"));
	
	/**
	 * Sibling of PARTNERS_LOV rather than its child.
	 */
	public static final Privilege					EDIT_PARTY							= new Privilege(
																								13306,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.EDIT_PARTY.Name",
																										"Edit persons and organizations"),
																								I18n.i18n(
																										"Privilege.EDIT_PARTY.Description",
																										"Can edit or clone existing persons and organizations and add new persons and organizations"));

	/**
	 * A separate right from EDIT_PARTY with its own id.
	 */
	public static final Privilege					DELETE_PARTY						= new Privilege(
																								13500,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.DELETE_PARTY.Name",
																										"Delete parties"),
																								I18n.i18n(
																										"Privilege.DELETE_PARTY.Description",
																										"Can delete existing parties"));
	
	/**
	 * Parent of CHANGE_USERS_ROLE.
	 */
	public static final Privilege					USERS_LOV							= new Privilege(
																								14111,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.USERS_LOV.Name",
																										"Users"),
																								I18n.i18n(
																										"Privilege.USERS_LOV.Description",
																										"user"));

	/**
	 * Child of USERS_LOV, declared just above.
	 */
	public static final Privilege					CHANGE_USERS_ROLE					= new Privilege(
			13503,
				Privilege.USERS_LOV,
				I18n.i18n(
						"Privilege.CHANGE_USERS_ROLE.Name",
						"Change users role"),
				I18n.i18n(
						"Privilege.CHANGE_USERS_ROLE.Description",
						"Can change own and others roles"));
	
	/**
	 * Always-visible child of LIST_OF_VALUES_MENU.
	 */
	public static final Privilege					ROLES_LOV							= new Privilege(
																								14112,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.ROLES_LOV.Name",
																										"Roles"),
																								I18n.i18n(
																										"Privilege.ROLES_LOV.Description",
																										"roles"));
	
	/**
	 * Visible only when GlobalSettings reports that persons are in use.
	 */
	public static final Privilege					PERSONS_LOV							= new Privilege(
																								14113,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.PERSONS_LOV.Name",
																										"Persons"),
																								I18n.i18n(
																										"Privilege.PERSONS_LOV.Description",
																										"persons"),
																								new PrivilegeVisibilityResolver() {
																									
																									@Override
																									public boolean isVisible() {
																										return GlobalSettings
																												.getInstance()
																												.isUsePersons();
																									}
																								});
	
	/**
	 * Third right bound to the order-preparation module, alongside COMMENTS_LOV and
	 * AREAS_OF_ORDER_PREPARATION_POINTS_LOV.
	 */
	public static final Privilege					ADMINISTER_OTHER_BUSINESS_UNITS_CATALOG_PRODUCT_PREPARATION_POINTS				= new Privilege(
																														132701,
																														Privilege.LIST_OF_VALUES_MENU,
																														I18n.i18n(
																																"Privilege.ADMINISTER_OTHER_BUSINESS_UNITS_CATALOG_PRODUCT_PREPARATION_POINTS.Name",
																																"Administration of catalog product preparation points from other organization units"),
																														I18n.i18n(
																																"Privilege.ADMINISTER_OTHER_BUSINESS_UNITS_CATALOG_PRODUCT_PREPARATION_POINTS.Description",
																																"User with this privilege is allowed to administer catalog product preparation points from other organization units"),
																																AdvantikModule.ORDER_PREPARATION);
	
	/**
	 * Placed well after PARTNERS_LOV, its parent; the link works because PARTNERS_LOV is
	 * initialized earlier in textual order.
	 */
	public static final Privilege					CHANGE_RELATIONSHIPS_OF_DEFAULT_PARTY	= new Privilege(
																									1329,
																									Privilege.PARTNERS_LOV,
																									I18n.i18n(
																											"Privilege.CHANGE_RELATIONSHIPS_OF_DEFAULT_PARTY.Name",
																											"Edit Default Party Relationships"),
																									I18n.i18n(
																											"Privilege.CHANGE_RELATIONSHIPS_OF_DEFAULT_PARTY.Description",
																											"editDefaultPartyRelationships"));
	
	/**
	 * Bound to the bookkeeping module, as is EDIT_PRODUCT_BOOKKEEPING_ACCOUNTS.
	 */
	public static final Privilege					BOOKKEEPING_ACCOUNTS_LOV			= new Privilege(
																								1411119,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.BOOKKEEPING_ACCOUNTS_LOV.Name",
																										"Bookkeeping accounts"),
																								I18n.i18n(
																										"Privilege.BOOKKEEPING_ACCOUNTS_LOV.Description",
																										"User with this privilege is allowed to manage bookkeeping accounts"),
																								AdvantikModule.BOOKKEEPING);
	
	/**
	 * Same bookkeeping module as BOOKKEEPING_ACCOUNTS_LOV, with its own id.
	 */
	public static final Privilege					EDIT_PRODUCT_BOOKKEEPING_ACCOUNTS	= new Privilege(
																								1411129,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.EDIT_PRODUCT_BOOKKEEPING_ACCOUNTS.Name",
																										"Can edit bookkeeping accounts on products"),
																								I18n.i18n(
																										"Privilege.EDIT_PRODUCT_BOOKKEEPING_ACCOUNTS.Description",
																										"User with this privilege is allowed to edit bookkeeping accounts on products"),
																								AdvantikModule.BOOKKEEPING);
	
	/**
	 * Always-visible child of LIST_OF_VALUES_MENU; unlike the card-related POS rights, it has no
	 * card-plugin test.
	 */
	public static final Privilege					CARDS_LOV							= new Privilege(
																								1411123,
																								Privilege.LIST_OF_VALUES_MENU,
																								I18n.i18n(
																										"Privilege.CARDS_LOV.Name",
																										"Cards"),
																								I18n.i18n(
																										"Privilege.CARDS_LOV.Description",
																										"User with this privilege is allowed to edit cards"));

	// Tools
	public static final Privilege					TOOLS_MENU							= new Privilege(
																								1416,
																								Privilege.MANAGER_MENU,
																								I18n.i18n(
																										"Privilege.TOOLS_MENU.Name",
																										"Tools"),
																								I18n.i18n(
																										"Privilege.TOOLS_MENU.Description",
																										"User with this privilege is allowed access to the tools menu"));
	
	/**
	 * First child of TOOLS_MENU, declared just above.
	 */
	public static final Privilege					TOOLS_FIND_DUPLICATE_PARTIES		= new Privilege(
																								141612,
																								Privilege.TOOLS_MENU,
																								I18n.i18n(
																										"Privilege.TOOLS_FIND_DUPLICATE_PARTIES.Name",
																										"Find duplicated parties"),
																								I18n.i18n(
																										"Privilege.TOOLS_FIND_DUPLICATE_PARTIES.Description",
																										"User with this privilege is allowed look for duplicated parties"));
	
	/**
	 * Always-visible child of TOOLS_MENU.
	 */
	public static final Privilege					TOOLS_SETTINGS						= new Privilege(
																								141616,
																								Privilege.TOOLS_MENU,
																								I18n.i18n(
																										"Privilege.TOOLS_SETTINGS.Name",
																										"Settings"),
																								I18n.i18n(
																										"Privilege.TOOLS_SETTINGS.Description",
																										"User with this privilege is allowed to modify settings"));
	
	/**
	 * Always-visible child of TOOLS_MENU.
	 */
	public static final Privilege					TOOLS_OPTIMIZE_DATABASE				= new Privilege(
																								141619,
																								Privilege.TOOLS_MENU,
																								I18n.i18n(
																										"Privilege.TOOLS_OPTIMIZE_DATABASE.Name",
																										"Optimize database size"),
																								I18n.i18n(
																										"Privilege.TOOLS_OPTIMIZE_DATABASE.Description",
																										"User with this privilege is allowed to optimize database size"));
	
	/**
	 * Declared among the tools entries, but its parent is ARCHIVE_MENU, so it belongs to the
	 * statistics subtree. It is also bound to its own module.
	 */
	public static final Privilege					TRADE_REPORT						= new Privilege(
																								14163,
																								Privilege.ARCHIVE_MENU,
																								I18n.i18n(
																										"Privilege.TRADE_REPORT.Name",
																										"Trade stock report"),
																								I18n.i18n(
																										"Privilege.TRADE_REPORT.Description",
																										"User with this privilege is allowed to view the trade stock report"),
																								AdvantikModule.TRADE_REPORT);
	
	/**
	 * Bound to the manufacturing module only; compare CLOSE_CONSUMPTION_IN_MEAL_PLANNER, which
	 * also accepts daily offers.
	 */
	public static final Privilege					TOOLS_MEAL_PLANNER					= new Privilege(
																								141608,
																								Privilege.TOOLS_MENU,
																								I18n.i18n(
																										"Privilege.TOOLS_MEAL_PLANNER.Name",
																										"Meal planner"),
																								I18n.i18n(
																										"Privilege.TOOLS_MEAL_PLANNER.Description",
																										"User with this privilege is allowed to use meal planner tool"),
																								AdvantikModule.MANUFACTURING);
	
	// Settings
	public static final Privilege					SETTINGS_MENU						= new Privilege(
																								1415,
																								Privilege.MANAGER_MENU,
																								I18n.i18n(
																										"Privilege.SETTINGS_MENU.Name",
																										"Settings"),
																								I18n.i18n(
																										"Privilege.SETTINGS_MENU.Description",
																										"settingsMenu"));

	// Fiscalization

	public static final Privilege					FISCALIZATION_MENU					= new Privilege(
																								 131117,
																									Privilege.MANAGER_MENU,
																									I18n.i18n(
																											"Privilege.FISCALIZATION_MENU.Name",
																											"Fiscalization"),
																									I18n.i18n(
																											"Privilege.FISCALIZATION_MENU.Description",
																											"Fiscalitaion settings"));
	
	// Upgrade
	public static final Privilege					UPGRADE_APPLICATION					= new Privilege(
																								1328,
																								Privilege.APPLICATION,
																								I18n.i18n(
																										"Privilege.UPGRADE_APPLICATION.Name",
																										"Upgrade application"),
																								I18n.i18n(
																										"Privilege.UPGRADE_APPLICATION.Description",
																										"upgradeApplication"));
	
	/**
	 * Direct child of MANAGER_MENU, always visible.
	 */
	public static final Privilege					VIEW_DATA_LOCKED_FOR_BOOKKEEPING	= new Privilege(
																									13520,
																									Privilege.MANAGER_MENU,
																									I18n.i18n(
																											"Privilege.VIEW_DATA_LOCKED_FOR_BOOKKEEPING.Name",
																											"View data which has been locked for bookkeeping"),
																									I18n.i18n(
																											"Privilege.VIEW_DATA_LOCKED_FOR_BOOKKEEPING.Description",
																											"User with this privilege is allowed to see all data - no matter if it has been locked for bookkeeping."));

	/**
	 * Direct child of MANAGER_MENU, always visible.
	 */
	public static final Privilege                    EDIT_DATA                           = new Privilege(
			13530,
			Privilege.MANAGER_MENU,
			I18n.i18n(
					"Privilege.EDIT_DATA.Name",
					"Edit data"),
			I18n.i18n(
					"Privilege.EDIT_DATA.Description",
					"Edit data."));

	/**
	 * Bound to the attachments module. Its eight children below are built without a resolver, so
	 * each reports itself visible even when this parent is hidden.
	 */
	public static final Privilege ATTACHMENTS = new Privilege(
			20,
			Privilege.MANAGER_MENU,
			I18n.i18n(
					"Privilege.ATTACHMENTS.Name",
					"Attachments"),
			I18n.i18n(
					"Privilege.ATTACHMENTS.Description",
					"Attachments"),
			AdvantikModule.ATTACHMENTS);

	/**
	 * First of four view/edit pairs under ATTACHMENTS, one pair each for purchase orders, sales
	 * orders, parties and catalog products.
	 */
	public static final Privilege VIEW_PURCHASE_ORDER_ATTACHMENTS = new Privilege(
			2001,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.VIEW_PURCHASE_ORDER_ATTACHMENTS.Name",
					"View purchase order attachments"),
			I18n.i18n(
					"Privilege.VIEW_PURCHASE_ORDER_ATTACHMENTS.Description",
					"View purchase order attachments"));

	/**
	 * Edit half of the purchase-order pair.
	 */
	public static final Privilege EDIT_PURCHASE_ORDER_ATTACHMENTS = new Privilege(
			2002,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.EDIT_PURCHASE_ORDER_ATTACHMENTS.Name",
					"Edit purchase order attachments"),
			I18n.i18n(
					"Privilege.EDIT_PURCHASE_ORDER_ATTACHMENTS.Description",
					"Edit purchase order attachments"));

	/**
	 * View half of the sales-order pair.
	 */
	public static final Privilege VIEW_SALES_ORDER_ATTACHMENTS = new Privilege(
			2003,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.VIEW_SALES_ORDER_ATTACHMENTS.Name",
					"View sales order attachments"),
			I18n.i18n(
					"Privilege.VIEW_SALES_ORDER_ATTACHMENTS.Description",
					"View sales order attachments"));

	/**
	 * Edit half of the sales-order pair.
	 */
	public static final Privilege EDIT_SALES_ORDER_ATTACHMENTS = new Privilege(
			2004,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.EDIT_SALES_ORDER_ATTACHMENTS.Name",
					"Edit sales order attachments"),
			I18n.i18n(
					"Privilege.EDIT_SALES_ORDER_ATTACHMENTS.Description",
					"Edit sales order attachments"));

	/**
	 * View half of the party pair.
	 */
	public static final Privilege VIEW_PARTY_ATTACHMENTS = new Privilege(
			2005,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.VIEW_PARTY_ATTACHMENTS.Name",
					"View party attachments"),
			I18n.i18n(
					"Privilege.VIEW_PARTY_ATTACHMENTS.Description",
					"View party attachments"));

	/**
	 * Edit half of the party pair.
	 */
	public static final Privilege EDIT_PARTY_ATTACHMENTS = new Privilege(
			2006,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.EDIT_PARTY_ATTACHMENTS.Name",
					"Edit party attachments"),
			I18n.i18n(
					"Privilege.EDIT_PARTY_ATTACHMENTS.Description",
					"Edit party attachments"));

	/**
	 * View half of the catalog-product pair.
	 */
	public static final Privilege VIEW_CATALOG_PRODUCT_ATTACHMENTS = new Privilege(
			2007,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.VIEW_CATALOG_PRODUCT_ATTACHMENTS.Name",
					"View product attachments"),
			I18n.i18n(
					"Privilege.VIEW_CATALOG_PRODUCT_ATTACHMENTS.Description",
					"View product attachments"));

	/**
	 * Edit half of the catalog-product pair, and the last ATTACHMENTS child.
	 */
	public static final Privilege EDIT_CATALOG_PRODUCT_ATTACHMENTS = new Privilege(
			2008,
			Privilege.ATTACHMENTS,
			I18n.i18n(
					"Privilege.EDIT_CATALOG_PRODUCT_ATTACHMENTS.Name",
					"Edit product attachments"),
			I18n.i18n(
					"Privilege.EDIT_CATALOG_PRODUCT_ATTACHMENTS.Description",
					"Edit product attachments"));

	/**
	 * Direct child of APPLICATION, outside both the POS and manager menu subtrees.
	 */
	public static final Privilege 					VIEW_SALES_MARGIN					= new Privilege(
			13304,
				Privilege.APPLICATION,
				I18n.i18n(
						"Privilege.VIEW_SALES_MARGIN.Name",
						"Allowed to view sales margins"),
				I18n.i18n(
						"Privilege.VIEW_SALES_MARGIN.Description",
						"allowViewOfSalesMargin"));

	/**
	 * Visible only when the organization unit reports isStore.
	 */
	public static final Privilege 					VIEW_CURRENT_PHYSICAL_INVENTORY		= new Privilege(
			151,
				Privilege.APPLICATION,
				I18n.i18n(
						"Privilege.VIEW_CURRENT_PHYSICAL_INVENTORY.Name",
						"View Current Physical Inventory"),
				I18n.i18n(
						"Privilege.VIEW_CURRENT_PHYSICAL_INVENTORY.Description",
						"User with this privilege can view current physical inventory"),
	new PrivilegeVisibilityResolver() {

		@Override
		public boolean isVisible() {
			return OrganizationUnitSettings
					.getInstance()
					.isStore();
		}
	});

	/**
	 * Direct child of APPLICATION, always visible.
	 */
	public static final Privilege CUSTOMIZE_FORMS = new Privilege(
			13521,
			Privilege.APPLICATION,
			I18n.i18n(
					"Privilege.CUSTOMIZE_FORMS.Name",
					"Show or hide certain fields on forms for all users of the organization unit."),
			I18n.i18n(
					"Privilege.CUSTOMIZE_FORMS.Description",
					"User with this privilege can show or hide fields on forms that are not used in an organization unit."));

	/**
	 * Direct child of APPLICATION, always visible.
	 */
	public static final Privilege CHANGE_WORKSTATION = new Privilege(
			13522,
			Privilege.APPLICATION,
			I18n.i18n(
					"Privilege.CHANGE_WORKSTATION.Name",
					"Allow the user to select the workstation at login"),
			I18n.i18n(
					"Privilege.CHANGE_WORKSTATION.Description",
					"User with this privilege can select the workstation at login."));

	/**
	 * Last constant. It still has to be declared above the static block, so the reflection step
	 * finds it fully initialized.
	 */
	public static final Privilege VIEW_WEB_MANAGER_REPORT = new Privilege(
			999999,
			Privilege.APPLICATION,
			I18n.i18n(
					"Privilege.VIEW_WEB_MANAGER_REPORT.Name",
					"Can view manager report on web"),
			I18n.i18n(
					"Privilege.VIEW_WEB_MANAGER_REPORT.Description",
					"User with this privilege can login to web manager report."));

	/**
	 * Set once through setId in the main constructor and used as the key in the privileges map.
	 */
	private int										id;
	/**
	 * Not assigned anywhere in this class's own code. Its value depends on
	 * BiDirAssocUtils.addOrRemoveOneToMany, which receives this field's name as a string, so
	 * renaming the field means changing that string too.
	 */
	private Privilege								parentPrivilege;
	/**
	 * Initialized as part of each instance's construction, before the constructor body runs. It
	 * therefore already exists when a later constant names this one as parent.
	 */
	private List<Privilege>							childPrivileges						= new ArrayList<Privilege>();
	// Unique name in Privilege class - used for retrieving i18n string for name and description
	private String									constantName;
	/**
	 * Filled only by the static block. It must stay declared above that block. Otherwise it would
	 * still be null when fillConstantNamesAndCreateAllPrivilegesSet adds to it, and the add would
	 * throw during class initialization.
	 */
	public static Set<Privilege>					ALL_PRIVILEGES						= new HashSet<Privilege>();
	
	/**
	 * Set only through makeUnsaveable; false for every constant not chained with that call.
	 */
	private boolean unsaveable;
	/**
	 * Resolver consulted by isVisible. It is null only for instances made with the protected
	 * no-argument constructor, and isVisible then treats them as visible.
	 */
	private PrivilegeVisibilityResolver	visibilityResolver;
	
	/**
	 * Walks the public fields of this class, fills in each constant's field name and adds it to
	 * ALL_PRIVILEGES. It must run after every constant is initialized, which is why it is called
	 * from the static block placed after all the field declarations.
	 */
	private static void fillConstantNamesAndCreateAllPrivilegesSet() {
		// getFields returns only public fields, in no guaranteed order. A constant declared
		// without public would keep a null constantName and be missing from ALL_PRIVILEGES, though
		// it would still be in the id map.
		for (Field field : Privilege.class.getFields()) {
			// Both tests are needed. The static check skips instance fields, and the exact type
			// check skips ALL_PRIVILEGES (declared as a Set) as well as any field typed as a
			// subclass or interface.
			if (Modifier.isStatic(field.getModifiers()) && Privilege.class.equals(field.getType())) {
				try {
					// Passing null reads the static value; since this runs after the initializers
					// above, the value is the fully built constant.
					Privilege privilege = (Privilege) field.get(null);
					// After this, getName, getDescription and toString build keys such as
					// 'Privilege.SALE.Name'.
					privilege.constantName = field.getName();
					ALL_PRIVILEGES.add(privilege);
				} catch (IllegalAccessException e) {
					// Reached only if reflection refuses access to a public field; throwing during
					// class initialization stops the class from loading.
					throw new RuntimeException("Cannot fill constant name in field " + field);
				}
				
			}
		}
	}
	
	static {
		// Runs once, when the class is initialized, and after every static field initializer above
		// it.
		fillConstantNamesAndCreateAllPrivilegesSet();
	}
	
	/**
	 * Leaves id at 0, no parent, no constant name and a null resolver. It does not touch the id
	 * map, so objects built this way cannot be found through getPrivilege.
	 */
	protected Privilege() {
	}
	
	/**
	 * Used by every constant declared without a resolver or module; it supplies the shared
	 * always-true resolver.
	 */
	private Privilege(int id, Privilege parentPrivilege, String name, String description) {
		this(id, parentPrivilege, name, description, DUMMY_PRIVILEGE_VISIBILITY_RESOLVER);
	}
	
	/**
	 * Delegating to the four-argument constructor registers the id and parent first; the resolver
	 * assigned afterwards replaces the default one that delegation installed.
	 */
	private Privilege(int id, Privilege parentPrivilege, String name, String description, AdvantikModule advantikModule) {
		this(id, parentPrivilege, name, description);
		this.visibilityResolver = new ModuleBasedPrivilegeVisibilityResolver(advantikModule);
	}

	/**
	 * Main constructor, reached by every constant. It sets the resolver, id and parent, then
	 * rejects a duplicate id before storing the new constant in the map. The name and description
	 * arguments are not stored; getName and getDescription look the texts up again by constant
	 * name.
	 */
	private Privilege(int id, Privilege parentPrivilege, String name, String description, PrivilegeVisibilityResolver privilegeVisibilityResolver) {
		this.visibilityResolver = privilegeVisibilityResolver;
		setId(id);
		setParentPrivilege(parentPrivilege);
		// On a duplicate, the exception happens during static initialization, so it surfaces as
		// ExceptionInInitializerError, and the first constant registered under that id is never
		// replaced.
		if (privileges.containsKey(id)) {
			throw new RuntimeException("Id for privilege " + this + " is already used by " + privileges.get(id));
		}
		// Registration happens only after the duplicate check passes, so the map never holds two
		// entries for one id.
		privileges.put(id, this);
	}

	/**
	 * Returns this so it can be chained onto the constructor in a field declaration.
	 */
	public Privilege makeUnsaveable() {
		unsaveable = true;
		return this;
	}

	/**
	 * Read by callers outside this class; the flag has no effect inside it.
	 */
	public boolean isUnsaveable() {
		return unsaveable;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Private and called only from the main constructor, so an id cannot change after
	 * registration.
	 */
	private void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Builds the key from constantName at call time. constantName is filled only by the static
	 * block, so before that finishes the key would contain 'null' in place of the field name.
	 */
	public String getName() {
		return I18n.i18n("Privilege." + constantName + ".Name");
	}
	
	/**
	 * Same key scheme as getName, with the '.Description' suffix.
	 */
	public String getDescription() {
		return I18n.i18n("Privilege." + constantName + ".Description");
	}

	/**
	 * A null resolver counts as visible. Only this privilege's own resolver is consulted, never
	 * the parent's, so a child can report true while its parent reports false.
	 */
	public boolean isVisible() {
    		return visibilityResolver == null || visibilityResolver.isVisible();
	}
	
	/**
	 * Returns the list from Data's helper, given the field names of both sides of the association.
	 */
	public List<Privilege> getChildPrivileges() {
		return getOneToManyBiDirAwareList(childPrivileges, "childPrivileges", "parentPrivilege");
	}
	
	/**
	 * Null only for APPLICATION and for instances made with the protected constructor.
	 */
	public Privilege getParentPrivilege() {
		return parentPrivilege;
	}
	
	/**
	 * Passes the field names as strings; they must match childPrivileges and parentPrivilege
	 * exactly. When the parent is null, as for APPLICATION, the null is handed to BiDirAssocUtils
	 * unchanged.
	 */
	private void setParentPrivilege(Privilege parentPrivilege) {
		BiDirAssocUtils.addOrRemoveOneToMany(parentPrivilege, this, "childPrivileges", "parentPrivilege");
	}
	
	@Override
	public String toString() {
		// Returns the localized name, so string output and logs show the translated text rather
		// than the id or field name.
		return getName();
	}
	
	/**
	 * Returns null for an id that no constant registered.
	 */
	public static Privilege getPrivilege(int privilegeId) {
		return privileges.get(privilegeId);
	}

	/**
	 * Null until the static block has run, and also for instances from the protected constructor.
	 */
	public String getConstantName() {
		return constantName;
	}
	
	/**
	 * Package-private; the decision is made entirely by PrivilegeResolverProvider for the given
	 * user and this privilege.
	 */
	boolean isHeldBy(User user) {
		return PrivilegeResolverProvider.getInstance().isHeldBy(user, this);
	}
	
	/**
	 * Builds a combined Privilege through CompositePrivilege.all, so it can be passed wherever a
	 * single Privilege is expected.
	 */
	public static Privilege and(Privilege...privilege) {
		return CompositePrivilege.all(privilege);
	}
	
	/**
	 * Counterpart of and, built through CompositePrivilege.any.
	 */
	public static Privilege or(Privilege...privilege) {
		return CompositePrivilege.any(privilege);
	}


}
