package si.quasara.common.gui.mgwidget;

/**
 * Marker interface for a big form.
 */
public interface BigForm extends BigPosForm
{
}
