/*
 * Converts between a set of TIM API AdminFunctions and the integer bitmask the protocol uses, with
 * one bit per function. Two static tables, filled once when the class loads, hold the single-bit
 * code for each function in both directions. convert(EnumSet) ORs those codes together, and
 * convert(int) tests every known bit to rebuild the set.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class AdminFunctions {

    private AdminFunctions() {
    }

    /**
     * Packs the set into one int. For example, {LOGIN, REBOOT} gives 0x0001 | 0x0008 = 0x0009, and
     * an empty set gives 0.
     */
    public static int convert(final EnumSet<com.velneria.timapi.constants.AdminFunctions> adminFunctions) {
        int result = 0;
        for(final com.velneria.timapi.constants.AdminFunctions adminFunc : adminFunctions) {
            // A member with no table entry makes get return null, and unboxing it for the OR
            // throws NullPointerException. A null set also throws, as soon as the loop starts.
            result |= timApi2Protocol.get(adminFunc);
        }

        return result;
    }

    /**
     * Unpacks a bitmask by checking each table key against it. For example, 0x0009 yields {LOGIN,
     * REBOOT}. Bits with no entry, such as anything above 0x800000, are dropped without error.
     */
    public static EnumSet<com.velneria.timapi.constants.AdminFunctions> convert(final int adminFunctionFlags) {
        // Starts from an empty set, so a mask of 0 returns an empty set rather than null.
        final EnumSet<com.velneria.timapi.constants.AdminFunctions> result = EnumSet.noneOf(com.velneria.timapi.constants.AdminFunctions.class);

        // The result is the same whatever order the HashMap yields its entries, because EnumSet
        // keeps its own order.
        for(final Map.Entry<Integer, com.velneria.timapi.constants.AdminFunctions> protocol2TimApiEntry : protocol2TimApi.entrySet()) {
            // Each key has exactly one bit set, so a nonzero AND means that function's flag is
            // present in the mask.
            if((adminFunctionFlags & protocol2TimApiEntry.getKey()) != 0) {
                result.add(protocol2TimApiEntry.getValue());
            }
        }
        return result;
    }

    private static final Map<com.velneria.timapi.constants.AdminFunctions, Integer> timApi2Protocol;
    private static final Map<Integer, com.velneria.timapi.constants.AdminFunctions> protocol2TimApi;
    static {
        // Each code is a distinct power of two, from 0x0001 to 0x800000, which makes 24 flags.
        // Because no two codes overlap, any combination can be ORed and split again without
        // ambiguity, and all of them fit in an int.
        timApi2Protocol = new HashMap<>();
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.LOGIN, 0x0001);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.LOGOUT, 0x0002);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.RECONFIG, 0x0004);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.REBOOT, 0x0008);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.SOFTWARE_UPDATE, 0x0010);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.ACTIVATE, 0x0020);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.DEACTIVATE, 0x0040);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.COUNTER_REQUEST, 0x0080);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.RECONCILIATION, 0x0100);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.BALANCE, 0x0200);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.OPEN_DIALOG_MODE, 0x0400);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CLOSE_DIALOG_MODE, 0x0800);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.TRANSMIT_LOG, 0x1000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.START_READER_CLEANING, 0x2000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.DCC_RATES, 0x4000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CHANGE_SETTINGS, 0x8000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.RECEIPT_REQUEST, 0x10000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CLOSE_READER, 0x20000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.OPEN_READER, 0x40000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.EJECT_CARD, 0x80000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.OPEN_MAINTENANCE_WINDOW, 0x100000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.CLOSE_MAINTENANCE_WINDOW, 0x200000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.ACTIVATE_SERVICE_MENU, 0x400000);
        timApi2Protocol.put(com.velneria.timapi.constants.AdminFunctions.MOBILE_TOPUP_ISSUER_INFO, 0x800000);

        // Inverse of the table above. A new function has to be added to both tables, or it is lost
        // when it travels in one direction.
        protocol2TimApi = new HashMap<>();
        protocol2TimApi.put(0x0001, com.velneria.timapi.constants.AdminFunctions.LOGIN);
        protocol2TimApi.put(0x0002, com.velneria.timapi.constants.AdminFunctions.LOGOUT);
        protocol2TimApi.put(0x0004, com.velneria.timapi.constants.AdminFunctions.RECONFIG);
        protocol2TimApi.put(0x0008, com.velneria.timapi.constants.AdminFunctions.REBOOT);
        protocol2TimApi.put(0x0010, com.velneria.timapi.constants.AdminFunctions.SOFTWARE_UPDATE);
        protocol2TimApi.put(0x0020, com.velneria.timapi.constants.AdminFunctions.ACTIVATE);
        protocol2TimApi.put(0x0040, com.velneria.timapi.constants.AdminFunctions.DEACTIVATE);
        protocol2TimApi.put(0x0080, com.velneria.timapi.constants.AdminFunctions.COUNTER_REQUEST);
        protocol2TimApi.put(0x0100, com.velneria.timapi.constants.AdminFunctions.RECONCILIATION);
        protocol2TimApi.put(0x0200, com.velneria.timapi.constants.AdminFunctions.BALANCE);
        protocol2TimApi.put(0x0400, com.velneria.timapi.constants.AdminFunctions.OPEN_DIALOG_MODE);
        protocol2TimApi.put(0x0800, com.velneria.timapi.constants.AdminFunctions.CLOSE_DIALOG_MODE);
        protocol2TimApi.put(0x1000, com.velneria.timapi.constants.AdminFunctions.TRANSMIT_LOG);
        protocol2TimApi.put(0x2000, com.velneria.timapi.constants.AdminFunctions.START_READER_CLEANING);
        protocol2TimApi.put(0x4000, com.velneria.timapi.constants.AdminFunctions.DCC_RATES);
        protocol2TimApi.put(0x8000, com.velneria.timapi.constants.AdminFunctions.CHANGE_SETTINGS);
        protocol2TimApi.put(0x10000, com.velneria.timapi.constants.AdminFunctions.RECEIPT_REQUEST);
        protocol2TimApi.put(0x20000, com.velneria.timapi.constants.AdminFunctions.CLOSE_READER);
        protocol2TimApi.put(0x40000, com.velneria.timapi.constants.AdminFunctions.OPEN_READER);
        protocol2TimApi.put(0x80000, com.velneria.timapi.constants.AdminFunctions.EJECT_CARD);
        protocol2TimApi.put(0x100000, com.velneria.timapi.constants.AdminFunctions.OPEN_MAINTENANCE_WINDOW);
        protocol2TimApi.put(0x200000, com.velneria.timapi.constants.AdminFunctions.CLOSE_MAINTENANCE_WINDOW);
        protocol2TimApi.put(0x400000, com.velneria.timapi.constants.AdminFunctions.ACTIVATE_SERVICE_MENU);
        protocol2TimApi.put(0x800000, com.velneria.timapi.constants.AdminFunctions.MOBILE_TOPUP_ISSUER_INFO);
    }

}
