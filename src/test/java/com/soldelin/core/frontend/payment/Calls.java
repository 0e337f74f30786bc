package com.soldelin.core.frontend.payment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records the calls made on a callbacks interface: their names in order, and each one's last arguments. */
public final class Calls implements InvocationHandler {

    public final List<String> names = new ArrayList<>();
    private final Map<String, Object[]> args = new HashMap<>();

    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, arguments);
        }
        names.add(method.getName());
        args.put(method.getName(), arguments);
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T arg(String name, int index) {
        Object[] arguments = args.get(name);
        if (arguments == null) {
            throw new AssertionError(name + " not called; calls: " + names);
        }
        return (T) arguments[index];
    }
}
