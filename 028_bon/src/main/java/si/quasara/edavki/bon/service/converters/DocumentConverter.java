/*
 * Turns a domain Document into the service DTO. The Header comes from the issuer plus a default
 * Workflow, and the Body's Data holds the bill number and a flat list of refund entries. Each
 * refund is added followed by its direct donors, and ids link each donor back to the refund it
 * belongs to. Only this direction is implemented.
 */
package si.quasara.edavki.bon.service.converters;

import java.util.List;

import si.quasara.edavki.bon.data.Document;
import si.quasara.edavki.bon.data.Refund;
import si.quasara.edavki.bon.service.dto.common.Header;
import si.quasara.edavki.bon.service.dto.common.Workflow;
import si.quasara.edavki.bon.service.dto.document.BillNumber;
import si.quasara.edavki.bon.service.dto.document.Body;
import si.quasara.edavki.bon.service.dto.document.Bon21RefundDetails;
import si.quasara.edavki.bon.service.dto.document.Data;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class DocumentConverter extends AbstractDocumentConverter implements Converter<Document, si.quasara.edavki.bon.service.dto.document.Document> {

    @Override
    public si.quasara.edavki.bon.service.dto.document.Document toDto(Document dataClass) {
        Header header = getHeader(dataClass, new Workflow());
        Body body = new Body();
        Data data = new Data();
        data.setBillNumber(convert(dataClass.getBillNumber()));
        body.setData(data);

        List<Refund> refunds = dataClass.getRefunds();
        // Refunds take ids 0 to n-1, and donors are numbered from n upward across all refunds, so
        // ids never collide. For two refunds, the first with two donors and the second with one,
        // entries are added as refund 0, donors 2 and 3 (isDonor 0), refund 1, then donor 4
        // (isDonor 1).
        int donorId = refunds.size();

        for (int i = 0; i < refunds.size(); i++) {
            Refund refund = refunds.get(i);

            Bon21RefundDetails bon21RefundDetails = convert(refund);
            bon21RefundDetails.setId(i);
            data.addBon21Refund(bon21RefundDetails);

            // Only the donors directly on each refund are visited; donors of donors are not added.
            // getDonors must not return null.
            for (Refund donor: refund.getDonors()) {
                Bon21RefundDetails donorBon21RefundDetails  = convert(donor);
                donorBon21RefundDetails.setId(donorId);
                donorBon21RefundDetails.setIsDonor(i);
                donorId++;
                data.addBon21Refund(donorBon21RefundDetails);
            }
        }

        si.quasara.edavki.bon.service.dto.document.Document dto = new si.quasara.edavki.bon.service.dto.document.Document();
        dto.setBody(body);
        dto.setHeader(header);
        return dto;
    }

    @Override
    public Document fromDto(si.quasara.edavki.bon.service.dto.document.Document dto) {
        throw new NotImplementedException();
    }


    private Bon21RefundDetails convert(Refund refund) {
        Bon21RefundDetails bon21RefundDetails = new Bon21RefundDetails();
        bon21RefundDetails.setFirstName(refund.getName());
        bon21RefundDetails.setLastName(refund.getSurname());
        bon21RefundDetails.setEmso(refund.getEmso());
        bon21RefundDetails.setAmount(refund.getAmount());
        bon21RefundDetails.setServiceDate(refund.getServiceDate());
        // Every entry, whether refund or donor, is sent with confirmator false.
        bon21RefundDetails.setConfirmator(false);
        return  bon21RefundDetails;
    }

    private BillNumber convert(si.quasara.edavki.bon.data.BillNumber billNumber) {
        BillNumber documentBillNumber = new BillNumber();
        documentBillNumber.setBusinessPremiseID(billNumber.getBusinessPremiseID());
        documentBillNumber.setElectronicDeviceID(billNumber.getElectronicDeviceID());
        documentBillNumber.setInvoiceNumber(billNumber.getInvoiceNumber());
        return documentBillNumber;
    }
}
