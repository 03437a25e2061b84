package com.viaversion.viafabricplus.bedrock.injection.mixin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a mixin's handler method as the applied mixin would from its target. Handlers are private,
 * so they are found by name; a static handler takes a null instance.
 */
public final class Injector {

    private Injector() {
    }

    public static void call(final Class<?> mixin, final Object instance, final String handler, final Object... arguments) throws Throwable {
        for (final Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(handler)) {
                method.setAccessible(true);
                try {
                    method.invoke(instance, arguments);
                } catch (final InvocationTargetException exception) {
                    throw exception.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(handler);
    }
}
