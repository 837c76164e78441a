/*
 * Answers every call on a dynamic proxy by returning the proxy itself, whatever the method or
 * arguments.
 */
package app.report;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class NoOpInvocationHandler implements InvocationHandler {

    public static final NoOpInvocationHandler instance = new NoOpInvocationHandler();

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        return proxy;
    }
}
