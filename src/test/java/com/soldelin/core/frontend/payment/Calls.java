package com.soldelin.core.frontend.payment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Records the calls made on a callbacks interface: their names in order, and each one's last
 * arguments; prints them when print is set.
 */
public final class Calls implements InvocationHandler {

    public final List<String> names = new ArrayList<>();
    private final Map<String, Object[]> args = new HashMap<>();
    public boolean print;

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
        if (print) {
            System.out.println(method.getName() + (arguments == null ? "()" : Arrays.toString(arguments)));
        }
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

    /** Runs the main looper until the callback has come. */
    public void await(String name) {
        until(() -> names.contains(name));
    }

    /** Runs the main looper, while the other threads answer, until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
