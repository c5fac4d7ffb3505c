/*
 * Stand-in for React Native's ReactContext. The app's JavaScript side can't run on a JVM, so each
 * call made on a JavaScript module is kept, in order, in jsCalls for the host side to read: the
 * method's name followed by its arguments.
 */
package com.facebook.react.bridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReactContext {
    public final List<List<Object>> jsCalls = new ArrayList<>();

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        List<Object> call = new ArrayList<Object>(Arrays.asList(args));
                        call.add(0, method.getName());
                        jsCalls.add(call);
                        return null;
                    }
                }));
    }
}
