/*
 * Builds the initialization packet for one organization unit and sends it through
 * SlorderSyncService. Service points of non-deleted service areas, and the catalog's categories
 * with their active products, are read inside a private Hibernate session. That session is closed
 * before the remote call, so the packet holds only DTOs that were converted while the session was
 * still open.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import java.util.List;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.slorder.ecr.v1.Category;
import si.quasara.slorder.ecr.v1.InitializationResponse;
import si.quasara.slorder.ecr.v1.PosInitPacket;

public class SlorderInitialSync {

    public InitializationResponse sync(String clientServiceSlorderVenueId, OrganizationUnitSettings organizationUnitSettings) throws SlorderServiceException {
        PosInitPacket posInitPacket = new PosInitPacket();

        Session session = HibernateUtils.createSession();
        try{
            // Replaces the passed settings with the instance loaded in this session, so the
            // navigation to the organization unit and its data below runs against an open session.
            organizationUnitSettings = HibernateUtils.loadInSession(session, organizationUnitSettings);
            Party organizationUnit = organizationUnitSettings.getOrganizationUnit();
            ServiceAreaDAO serviceAreaDAO = ServiceAreaDAO.getInstance(session);
            // Only whole areas are filtered by the DAO; deleted service points inside a kept area
            // are dropped separately by the stream below.
            for (ServiceArea serviceArea : serviceAreaDAO.findNotDeleted(organizationUnit)) {
                serviceArea.getServicePoints().stream()
                        .filter(servicePoint -> !servicePoint.isDeleted())
                        .forEach(servicePoint -> posInitPacket.getServicePoints().add(toServicePointDto(servicePoint)));
            }

            CatalogDAO catalogDAO = CatalogDAO.getInstance(session);
            Catalog catalog = catalogDAO.find(organizationUnit);
            // Walks the category tree depth first from the root and passes all of the catalog's
            // price lists down for product conversion.
            handleCategory(catalog.getRootCatalogCategory(), catalog.getPriceLists(), posInitPacket);
        }finally{
            session.close();
        }

        // Runs after the finally block has closed the session; a remote failure reaches the caller
        // as SlorderServiceException.
        return SlorderSyncService.getInstance().initialSync(clientServiceSlorderVenueId, posInitPacket);
    }

    /**
     * Adds a category only when hasProducts(true) is true, but always recurses into its children.
     * As a result, an empty parent is left out while its children that have products still appear.
     * Each product is linked to the category through the category DTO's posId, which is the
     * database id as text: id 42 gives posId "42". Inactive entries are dropped.
     */
    private void handleCategory(CatalogCategory category, List<PriceList> priceLists, PosInitPacket posInitPacket) {
        if(category.hasProducts(true)){
            Category categoryDto = toCategoryDto(category);
            posInitPacket.getCategories().add(categoryDto);
            category.getProducts().stream()
                    .filter(CatalogEntry::isActive)
                    .forEach(catalogProduct -> posInitPacket.getProducts().add(
                            CatalogProductConverter.getInstance().toProductDto(catalogProduct, categoryDto.getPosId(), priceLists)));
        }
        for (CatalogCategory childCategory : category.getChildCategories(false)) {
            handleCategory(childCategory, priceLists, posInitPacket);
        }
    }

    @NotNull
    private Category toCategoryDto(CatalogCategory category) {
        Category categoryDto = new Category();
        categoryDto.setName(category.getName());
        categoryDto.setDescription(category.getDescription());
        categoryDto.setPosId(String.valueOf(category.getId()));
        return categoryDto;
    }
    /**
     * Uses the same posId scheme as categories. The DTO type is written fully qualified because
     * the entity ServicePoint is imported under the same simple name.
     */
    private si.quasara.slorder.ecr.v1.ServicePoint toServicePointDto(ServicePoint entity) {
        si.quasara.slorder.ecr.v1.ServicePoint dto = new si.quasara.slorder.ecr.v1.ServicePoint();
        dto.setName(entity.getName());
        dto.setDescription(entity.getDescription());
        dto.setPosId(String.valueOf(entity.getId()));
        return dto;
    }

}
