/*
 * Contract for Fidelity packets that expose an integer reference number.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

public interface ReferenceHolderRequest extends FidelityPacket{

    int getReference();

}
