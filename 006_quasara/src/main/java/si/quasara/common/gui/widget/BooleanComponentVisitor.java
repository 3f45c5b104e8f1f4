package si.quasara.common.gui.widget;

/**
 * Simple interface for handling boolean return values from component and its descendants. returning true arresting further traversal of component tree. Implemented
 * as a subclass of {@link ObjectReturningComponentVisitor} so we can centralize all the traversal logic in {@link ComponentUtils}.
 */
public interface BooleanComponentVisitor extends ObjectReturningComponentVisitor<Boolean>
{
}
