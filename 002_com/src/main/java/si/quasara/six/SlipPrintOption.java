/*
 * Chooses whether receipts come back as fields or print on the terminal device, as configured in
 * TerminalProvider.
 */
package si.quasara.six;

public enum SlipPrintOption {
    BY_ECR,
    BY_TERMINAL
}
