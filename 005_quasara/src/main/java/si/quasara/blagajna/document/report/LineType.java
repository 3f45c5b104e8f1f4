/*
 * Names the four stroke styles a report line or border uses.
 */
package si.quasara.blagajna.document.report;

public enum LineType
{
    SOLID,
    DOTTED,
    DASHED,
    DOUBLE;
}
