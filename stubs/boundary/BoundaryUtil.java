// Stand-in for Chromium's org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil (not served): only the members this app calls.
package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class BoundaryUtil {
    private BoundaryUtil() {}

    /**
     * Wraps an app object so the other side of the boundary can call it: each call runs the
     * delegate's public method of the same name and parameter types.
     */
    public static InvocationHandler invocationHandlerFor(final Object delegate) {
        if (delegate == null) return null;
        return (proxy, method, args) -> {
            Method target = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
            try {
                return target.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
    }

    /** Views an InvocationHandler from the other side as the given boundary interface; null stays null. */
    public static <T> T castTo(Class<T> boundaryInterface, InvocationHandler handler) {
        if (handler == null) return null;
        return boundaryInterface.cast(Proxy.newProxyInstance(
                boundaryInterface.getClassLoader(), new Class<?>[] {boundaryInterface}, handler));
    }
}
