/*
 * Imports Opal partners as organizations, as a long-running task with progress reporting and a
 * completion dialog. The partner catalog is fetched once with a server-side filter. Each partner
 * becomes a candidate Organization. It is saved as a new customer when its code is unknown
 * locally. Otherwise it updates the existing organization when its name, VAT data or main address
 * differ. All writes share one Hibernate session and transaction, committed only after the whole
 * catalog has been processed.
 */
package si.quasara.blagajna.externalservices.opal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.opal.dto.CatalogFilter;
import si.quasara.opal.dto.CatalogFilterCondition;
import si.quasara.opal.dto.CatalogPartner;
import si.quasara.opal.dto.VATStatus;

public class OpalPartyImporter {
	
	private JComponent parent;
	
	/**
	 * The work runs inside LongRunningTaskUtils; the completion dialog uses the parent passed
	 * here.
	 */
	public void doImport(JComponent parent) {
		this.parent = parent;
		LongRunningTaskUtils.runTask(parent, new LongRunningTask() {
			@Override
			public void run(ProgressCallBack progressCallBack) {
				// A null progress is reported first, before the catalog request; numeric
				// percentages come from importParties.
				progressCallBack.updateProgress(null);
				importParties(progressCallBack);
			}
			@Override
			public String getTitle() {
				return I18n.i18n("OpalTask.PartiesImport", "Parties data import"); 
			}
			@Override
			public String getMajorText() {
				return I18n.i18n("OpalTask.PartiesImport.ImportingData", "Importing data ..."); 
			}
			@Override
			public String getMinorText() {
				return null;
			}
			@Override
			public boolean isMinorTextVisible() {
				return false;
			}
			@Override
			public void performAfterCompletion() {
				MgOptionPane.showMessageDialog(parent, I18n.i18n("OpalTask.PartiesImportDone", "Import done!"));
			}
		});
	}

	private void importParties(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			// Only partners whose Status equals "O" and whose VATNumber is not empty are
			// requested; the two conditions sit in one filter.
			CatalogFilter catalogFilter = new CatalogFilter(Arrays.asList(	new CatalogFilterCondition("Status", "Equal", "O")
																		,new CatalogFilterCondition("VATNumber", "NotEqual", "")));
			CatalogPartner[] partners = OpalServiceProvider.getClient().getPartnerCatalog(Collections.singletonList(catalogFilter));
			// Existing organizations are loaded once, up front, so each partner is matched by a
			// map lookup rather than a query.
			Map<String, Organization> codeToOrganizationMap = getCodeToOrganizationeMap(session);
			int done = 0;
			int count = partners.length;
			for (CatalogPartner partner : partners) {
				// Progress is reported before each partner. For example, done 3 of count 10 gives
				// 30. An empty catalog never enters the loop, so count 0 is never divided by.
				// Skipped partners do not increase done.
				progressCallBack.updateProgress((int)(100.0 * done / count));
				String organizationName = StringUtils.build(" ", partner.getBaName(), partner.getBaName2(), partner.getBaName3());
				// When the combined name is empty, the internal name is used instead; a partner
				// with neither is skipped and never saved.
				if (StringUtils.isEmptyOrNull(organizationName)) {
					if (StringUtils.isEmptyOrNull(partner.getInternalName()))
						continue;
					else
						organizationName = partner.getInternalName();
				}
				Organization organization = new Organization();
				organization.setName(organizationName);
				// Only the DDV_ZAVEZANEC status maps to YES; every other status maps to NO.
				organization.setVatLiableType(partner.getVatStatus().equals(VATStatus.DDV_ZAVEZANEC) ? VatLiableType.YES : VatLiableType.NO);
				// A VAT number that is blank after trimming is stored as null; otherwise the
				// untrimmed value is kept.
				organization.setVatNumber(StringUtils.isEmptyOrNull(partner.getVatNumber().trim()) ? null : partner.getVatNumber());
				organization.setMainGeographicAddress(GeographicAddress.getGeographicAddress(	GeographicAddressType.MAIN, 
																								partner.getBaAddress(), 
																								Country.getCountryByName(partner.getBaCountry(), Country.SLOVENIA), partner.getBaCity()));
				// The candidate built above serves either as the new record or as the source of
				// values copied onto the existing one.
				Organization existingOrganization = codeToOrganizationMap.containsKey(partner.getCode())?codeToOrganizationMap.get(partner.getCode()):null;
				// A new organization gets a Customer role and the partner code, so a later import
				// finds it in the map.
				if (existingOrganization == null) {
					Customer customer = new Customer(organization);
					organization.addRole(customer);
					organization.setCode(partner.getCode());
					organization.save(session);
				} else if (isModified(existingOrganization, organization)) {
					existingOrganization.setName(organization.getName());
					existingOrganization.setVatLiableType(organization.getVatLiableType());
					existingOrganization.setVatNumber(organization.getVatNumber());
					existingOrganization.setMainGeographicAddress(organization.getMainGeographicAddress());
					existingOrganization.save(session);
				}
				done++;
			}
			// The single commit makes the import all or nothing: an exception in any partner
			// leaves the transaction uncommitted, and the finally block still closes the session.
			tx.commit();
		}finally {
			session.close();
		}
	}
	
	/**
	 * Compares name, VAT type and VAT number with ObjectUtils.isDifferent. A missing existing
	 * address counts as a change only when the new one is present. Otherwise the two addresses are
	 * compared with isEqualAs.
	 */
	private boolean isModified(Organization existing, Organization newOrganization) {
		return ObjectUtils.isDifferent(existing.getName(), newOrganization.getName())
			|| ObjectUtils.isDifferent(existing.getVatLiableType(), newOrganization.getVatLiableType())
			|| ObjectUtils.isDifferent(existing.getVatNumber(), newOrganization.getVatNumber())
			|| (existing.getMainGeographicAddress() == null ? newOrganization.getMainGeographicAddress() != null : !existing.getMainGeographicAddress().isEqualAs(newOrganization.getMainGeographicAddress()));
	}
	
	/**
	 * Keyed by organization code. When two organizations share a code, the one found later
	 * replaces the earlier. An organization without a code lands under the null key, which HashMap
	 * allows.
	 */
	public Map<String, Organization> getCodeToOrganizationeMap(Session session) {
		Map<String, Organization> organizationMap = new HashMap<String, Organization>();
		for (Organization organization : PartyDAO.getInstance(session).findAllOrganizations(true))
			organizationMap.put(organization.getCode(), organization);
		return organizationMap;
	}
	
}
