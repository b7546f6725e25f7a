/*
 * Serves as the invocation handler of a dynamic listener proxy: each listener method name is
 * mapped to an annotated method of one handler object, and calls to the proxy are forwarded there.
 * Names with no mapping get identity-based toString, hashCode and equals, or else null.
 */
package com.selnetix.jutils.module.ioc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 动态代理，将监听器方法转发到handler的注解方法
 */
public class DynamicHandler implements InvocationHandler {

    private Object mHandler;
    /**
     * Keyed by method name alone, so overloads of a listener method share one entry and a later
     * addMethod replaces an earlier one.
     */
    private HashMap<String, Method> mMethods = new HashMap<String, Method>();

    public DynamicHandler(Object handler) {
        mHandler = handler;
    }

    public void addMethod(String listenerMethod, Method target) {
        mMethods.put(listenerMethod, target);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Method target = mMethods.get(name);
        if (target != null) {
            // Lets private handler methods, such as a private onClick, be called.
            target.setAccessible(true);
            try {
                // Arguments are passed unchanged, so the target must take the same parameters as
                // the listener method, e.g. onClick(View).
                return target.invoke(mHandler, args);
            } catch (InvocationTargetException e) {
                // 抛出目标方法自身的异常
                throw e.getCause();
            }
        }
        // The object methods are answered from the proxy's identity, so the listener can sit in
        // hash-based collections without calling the handler.
        if ("toString".equals(name) && (args == null || args.length == 0)) {
            return "Proxy" + proxy.getClass().getInterfaces()[0].getName() + "@"
                    + Integer.toHexString(System.identityHashCode(proxy));
        }
        if ("hashCode".equals(name) && (args == null || args.length == 0)) {
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(name) && args != null && args.length == 1) {
            return proxy == args[0];
        }
        // 未映射的回调(监听器方法均为void)不做处理
        return null;
    }
}
