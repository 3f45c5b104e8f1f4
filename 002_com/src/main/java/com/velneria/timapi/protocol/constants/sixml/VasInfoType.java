/*
 * Translates value-added-service info types between the library's VasInfoType enum and the string
 * names used in the SIXml protocol, in both directions. Two static lookup maps are filled once in
 * the static initializer and only read afterwards, so all three methods work on the same fixed
 * tables. Each of the 21 enum constants is paired with one protocol string, and the reverse map
 * holds the same pairs swapped. A value that is not in a table comes back as null rather than
 * causing an exception.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class VasInfoType
{
    // not instantiable
    private VasInfoType() {}

    /**
     * Produces the protocol string by a direct lookup in the forward map; a constant without an
     * entry, or a null argument (HashMap accepts a null key), yields null.
     */
    public static String convert(final com.velneria.timapi.constants.VasInfoType vasType)
    {
        return timApi2Protocol.get(vasType);
    }

    /**
     * Looks up the enum for a protocol string. Matching is exact and case-sensitive, so "WOLTrxID"
     * yields null because the stored key is "WOLTrxId".
     */
    public static com.velneria.timapi.constants.VasInfoType convert(final String protocolStr)
    {
        return protocol2TimApi.get(protocolStr);
    }

    /**
     * Checks for the key before reading it. Because no entry maps to null, this gives the same
     * result as convert(String), and an unknown or null string returns null.
     */
    public static com.velneria.timapi.constants.VasInfoType convertIfValid(final String protocolStr)
    {
        return protocol2TimApi.containsKey(protocolStr) ? protocol2TimApi.get(protocolStr) : null;
    }

    /**
     * Keyed by enum constant; the protocol strings used when writing SIXml values.
     */
    private static final Map<com.velneria.timapi.constants.VasInfoType, String> timApi2Protocol;
    /**
     * Keyed by protocol string; the reverse of timApi2Protocol, used when reading SIXml values.
     */
    private static final Map<String, com.velneria.timapi.constants.VasInfoType> protocol2TimApi;

    /**
     * Runs once during class initialization, which finishes before any static method above can
     * run, so the maps are already full even though they are declared after the methods.
     */
    static
    {
        timApi2Protocol = new HashMap<com.velneria.timapi.constants.VasInfoType, String>();
        // Spellings differ from entry to entry and must be copied exactly: "WOLAltID" ends in
        // upper-case "ID", while "WOLTrxId" ends in "Id".
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLALT_ID, "WOLAltID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLTRX_MATCH, "WOLTrxMatch");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLTRX_ID, "WOLTrxId");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLTRX_IDENT_TIME, "WOLTrxIdentTime");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLUSER_ALIAS, "WOLUserAlias");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLCARD_ALIAS, "WOLCardAlias");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLAGR_DATA_TO_ECRINDICATOR, "WOLAgrDataToECRIndicator");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLAGR_REQ_ADD_VASDATA_INDICATOR, "WOLAgrReqAddVASDataIndicator");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLAGR_RES_DATA_TO_HST_INDICATOR, "WOLAgrResDataToHstIndicator");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLAMT_VASPRG, "WOLAmtVASPrg");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLVASPRG_CTNR, "WOLVASPrgCtnr");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLVASPRG_ID, "WOLVASPrgID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLVASPRG_NAME, "WOLVASPrgName");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLVASPRG_MTCH_ID, "WOLVASPrgMtchID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLVASSPEC_ID, "WOLVASSpecID");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLDATA_TO_ECRIND, "WOLDataToECRInd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLREQ_ADD_VASDATA_IND, "WOLReqAddVASDataInd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLADD_VASDATA_COM_MD, "WOLAddVASDataComMd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLRES_DATA_TO_HST_IND, "WOLResDataToHstInd");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLADD_VASDATA, "WOLAddVASData");
        timApi2Protocol.put(com.velneria.timapi.constants.VasInfoType.WOLSUPPORT_VER, "WOLSupportVer");

        // Each pair added or changed above must be repeated here with key and value swapped.
        // Otherwise convert(String) returns null for a value that convert(VasInfoType) can
        // produce, and the round trip fails.
        protocol2TimApi = new HashMap<String, com.velneria.timapi.constants.VasInfoType>();
        protocol2TimApi.put("WOLAltID", com.velneria.timapi.constants.VasInfoType.WOLALT_ID);
        protocol2TimApi.put("WOLTrxMatch", com.velneria.timapi.constants.VasInfoType.WOLTRX_MATCH);
        protocol2TimApi.put("WOLTrxId", com.velneria.timapi.constants.VasInfoType.WOLTRX_ID);
        protocol2TimApi.put("WOLTrxIdentTime", com.velneria.timapi.constants.VasInfoType.WOLTRX_IDENT_TIME);
        protocol2TimApi.put("WOLUserAlias", com.velneria.timapi.constants.VasInfoType.WOLUSER_ALIAS);
        protocol2TimApi.put("WOLCardAlias", com.velneria.timapi.constants.VasInfoType.WOLCARD_ALIAS);
        protocol2TimApi.put("WOLAgrDataToECRIndicator", com.velneria.timapi.constants.VasInfoType.WOLAGR_DATA_TO_ECRINDICATOR);
        protocol2TimApi.put("WOLAgrReqAddVASDataIndicator", com.velneria.timapi.constants.VasInfoType.WOLAGR_REQ_ADD_VASDATA_INDICATOR);
        protocol2TimApi.put("WOLAgrResDataToHstIndicator", com.velneria.timapi.constants.VasInfoType.WOLAGR_RES_DATA_TO_HST_INDICATOR);
        protocol2TimApi.put("WOLAmtVASPrg", com.velneria.timapi.constants.VasInfoType.WOLAMT_VASPRG);
        protocol2TimApi.put("WOLVASPrgCtnr", com.velneria.timapi.constants.VasInfoType.WOLVASPRG_CTNR);
        protocol2TimApi.put("WOLVASPrgID", com.velneria.timapi.constants.VasInfoType.WOLVASPRG_ID);
        protocol2TimApi.put("WOLVASPrgName", com.velneria.timapi.constants.VasInfoType.WOLVASPRG_NAME);
        protocol2TimApi.put("WOLVASPrgMtchID", com.velneria.timapi.constants.VasInfoType.WOLVASPRG_MTCH_ID);
        protocol2TimApi.put("WOLVASSpecID", com.velneria.timapi.constants.VasInfoType.WOLVASSPEC_ID);
        protocol2TimApi.put("WOLDataToECRInd", com.velneria.timapi.constants.VasInfoType.WOLDATA_TO_ECRIND);
        protocol2TimApi.put("WOLReqAddVASDataInd", com.velneria.timapi.constants.VasInfoType.WOLREQ_ADD_VASDATA_IND);
        protocol2TimApi.put("WOLAddVASDataComMd", com.velneria.timapi.constants.VasInfoType.WOLADD_VASDATA_COM_MD);
        protocol2TimApi.put("WOLResDataToHstInd", com.velneria.timapi.constants.VasInfoType.WOLRES_DATA_TO_HST_IND);
        protocol2TimApi.put("WOLAddVASData", com.velneria.timapi.constants.VasInfoType.WOLADD_VASDATA);
        protocol2TimApi.put("WOLSupportVer", com.velneria.timapi.constants.VasInfoType.WOLSUPPORT_VER);
    }

}
