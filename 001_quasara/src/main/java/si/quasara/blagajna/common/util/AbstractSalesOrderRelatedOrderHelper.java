/*
 * Stores one typed related order inside a sales order's additional properties as JSON tagged with
 * a type name, and reads it back. Subclasses fix the type tag and the target class.
 * setRelatedOrder serializes the object with JsonSerDeserializer and replaces any previous
 * related-order data. getRelatedOrder returns null unless
 * SalesOrderRelatedOrderHelper.hasRelatedOrder accepts the stored data for this helper's type, and
 * otherwise deserializes it into the subclass's class. Both work only on the in-memory SalesOrder.
 */
package si.quasara.blagajna.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import si.quasara.blagajna.order.data.RelatedOrderData;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderAdditionalProperties;
import si.quasara.blagajna.user.data.JsonSerDeserializer;

public abstract class AbstractSalesOrderRelatedOrderHelper<CLAZZ>
{
    /**
     * Tag that setRelatedOrder stores by its enum name and that getRelatedOrder checks before
     * reading.
     */
    protected abstract SalesOrderRelatedOrderHelper.RelatedOrderType getRelatedOrderType();

    /**
     * Class handed to the JSON reader, so it must match CLAZZ and accept what toJson wrote.
     */
    protected abstract Class<CLAZZ> getClazz();

    /**
     * !!! Caller needs to save sales order!!!
     */
    public void setRelatedOrder(SalesOrder salesOrder, CLAZZ relatedOrder)
    {
        SalesOrderAdditionalProperties additionalProperties = salesOrder.getAdditionalProperties();
        // A fresh RelatedOrderData is built on every call, so a second call overwrites the first
        // related order, including one of another type.
        RelatedOrderData relatedOrderData = new RelatedOrderData();
        relatedOrderData.setOrderType(getRelatedOrderType().name());
        try
        {
            relatedOrderData.setOrderData(new JsonSerDeserializer().toJson(relatedOrder));
        }
        catch (JsonProcessingException e)
        {
            // Serialization failures are rethrown unchecked before setRelatedOrderData runs, so
            // the sales order keeps its previous related-order data.
            throw new RuntimeException(e);
        }
        additionalProperties.setRelatedOrderData(relatedOrderData);
        salesOrder.setAdditionalProperties(additionalProperties);
    }

    public CLAZZ getRelatedOrder(SalesOrder salesOrder)
    {
        SalesOrderAdditionalProperties additionalProperties = salesOrder.getAdditionalProperties();
        if (!SalesOrderRelatedOrderHelper.hasRelatedOrder(additionalProperties, getRelatedOrderType()))
        {
            return null;
        }
        try
        {
            return new JsonSerDeserializer<CLAZZ>().fromJson(additionalProperties.getRelatedOrderData().getOrderData(), getClazz());
        }
        catch (IOException e)
        {
            // Read or parse failures surface as unchecked exceptions rather than as a null result.
            throw new RuntimeException(e);
        }
    }
}
