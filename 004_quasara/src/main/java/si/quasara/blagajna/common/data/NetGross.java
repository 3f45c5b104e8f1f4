/*
 * Two constants, NET and GROSS, with no fields or behaviour of their own.
 */
package si.quasara.blagajna.common.data;

public enum NetGross
{
  NET, GROSS
}
