/*
 * Smallest common view of a packet: its transaction counter and its command.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

public interface FidelityPacket {

    int getTransactionCounter();

    FidelityCommand getCommand();
}
