/*
 * Moves values between a form's NewBoundComponent descendants and a model object by property path.
 * updateView reads the model into the components, updateModel writes the components back, and
 * isViewModified asks each component whether it differs from the model. All three walk the form
 * depth-first through ComponentUtils.traverseDescendants, visiting each container before its
 * children, and resolve paths with ReflectionUtils.
 */
package si.quasara.common.gui.widget;

import java.awt.Component;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import si.quasara.common.util.ReflectionUtils;

public class BoundComponentUtils
{
    private static final Logger LOG = Logger.getLogger(BoundComponentUtils.class);



    public static void updateView(JComponent form, final Object model)
    {
        ComponentUtils.traverseDescendants(form, new ComponentVisitor()
        {
            public void visit(Component component)
            {
                if (component instanceof NewBoundComponent) {
                    NewBoundComponent boundComponent = (NewBoundComponent) component;
                    String boundPropertyPath = boundComponent.getBoundProperty();
                    // Components with no path are skipped, so their UI values stay as they are.
                    if (boundPropertyPath != null && !boundPropertyPath.isEmpty()) {
                        Object value = ReflectionUtils.getValueFromPropertyPath(boundPropertyPath, model);
                        boundComponent.setBoundPropertyValue(value);
                    }
                }
            }
        });
    }



    public static void updateModel(JComponent form, final Object model)
    {
        ComponentUtils.traverseDescendants(form, new ComponentVisitor()
        {
            public void visit(Component component)
            {
                if (component instanceof NewBoundComponent) {
                    NewBoundComponent boundComponent = (NewBoundComponent) component;
                    String boundPropertyPath = boundComponent.getBoundProperty();
                    // Only a null path is skipped here; an empty one reaches ReflectionUtils,
                    // unlike in updateView.
                    if (boundPropertyPath != null) {
                        ReflectionUtils.setValueThroughPropertyPath(model, boundPropertyPath, boundComponent.getBoundPropertyValue());
                    }
                }
            }
        });
    }



    public static boolean isViewModified(JComponent form, final Object model)
    {
        return ComponentUtils.traverseDescendants(form, new BooleanComponentVisitor()
        {
            public Boolean visit(Component component)
            {
                if (component instanceof NewBoundComponent) {
                    NewBoundComponent boundComponent = (NewBoundComponent) component;
                    String boundPropertyPath = boundComponent.getBoundProperty();
                    if (boundPropertyPath != null) {
                        Object value = ReflectionUtils.getValueFromPropertyPath(boundPropertyPath, model);
                        // The first modified component ends the walk with true; later components
                        // are neither visited nor logged.
                        if (boundComponent.isModified(value)) {
                            LOG.info("boundComponent (" + boundPropertyPath + ") isModified(" + value + ") returned true! component: " + boundComponent);
                            return true;
                        }
                    }
                }
                // Null, not false, lets the traversal go on to the next component; if none returns
                // true the overall result is false.
                return null;
            }
        });
    }
}
