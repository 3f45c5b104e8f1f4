package si.quasara.common.data;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * When constructed with listener==null, the object is held as newObject and calls are dispatched to it.
 *
 * When constructed with a listener, the object is held as oldObject. The first setter
 * copies oldObject to newObject, and calls are then dispatched using newObject.
 *
 * When save() is called, the listener is called with oldObject and newObject, and newObject replaces oldObject.
 * getRawObject() returns oldObject.
 *
 */
public class ImmutableProxyWithListener<T extends Copyable> implements MethodInterceptor {
    ReplacementListener<T> listener;

    T oldObject, newObject;

    private ImmutableProxyWithListener(ReplacementListener<T> listener, T t) {
        this.listener = listener;
        if (listener == null) newObject = t;
        else oldObject = t;
    }
    @SuppressWarnings({"unchecked"})
    public static <T extends Copyable> T create(ReplacementListener<T> listener, T t) {
        ImmutableProxyWithListener<T> immutableProxyWithListener = new ImmutableProxyWithListener<T>(listener, t);
        // The proxy subclasses the wrapped object's class, so that class must be non-final and
        // have a no-arg constructor for cglib.
        return (T) Enhancer.create(immutableProxyWithListener.getActive().getClass(), immutableProxyWithListener);
    }
    private T getActive() { return newObject == null ? oldObject : newObject; }
    private void makeCopy() {
        if (newObject == null) {
            // Copies only on the first setter after construction or a save; later setters change
            // the same copy.
            newObject = (T) oldObject.createCopy();
        }
    }

    private void save(Object[] args) {
        String reason = null;
        // The reason is taken only from a String first argument; otherwise it is null.
        if (args.length > 0 && args[0] != null && args[0] instanceof String)
            reason = (String) args[0];

        // newObject is null here when no setter ran since the last save.
        listener.objectReplaced(reason, oldObject, newObject);

        // The copy becomes the new baseline, so the next setter copies again.
        if (newObject != null) {
            oldObject = newObject;
            newObject = null;
        }

    }

    public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        // Matching is by name only: every overload named save, and every method whose name starts
        // with set, is intercepted.
        if (method.getName().equals("save")) {
            if (listener == null) {
                // A proxy without a listener adopts one from the second save argument and keeps
                // it.
                if (args.length > 1 && args[1] instanceof ReplacementListener)
                    listener = (ReplacementListener) args[1];
            }
            if (listener != null) {
                // The real save runs first; if it throws, the listener is not notified.
                Object ret = methodProxy.invoke(getActive(), args);
                save(args);
                return ret;
            }
        }
        else if (method.getName().startsWith("set"))
            makeCopy();
        else if (method.getName().equals("getRawObject"))
            return oldObject;

        return methodProxy.invoke(getActive(), args);
    }
}
