package com.zalvaza;

import com.zalvaza.inapppurchases.google.data.Purchase;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Does in the tests and the example what the Unity scripts' AndroidJavaProxy does: implements a
 * plug-in's callback interface. Each call is handed on as "Name(arguments)".
 */
public final class UnityScriptProxy {

    private UnityScriptProxy() { }

    public static <T> T of(Class<T> callbacks, Consumer<String> calls) {
        return callbacks.cast(Proxy.newProxyInstance(callbacks.getClassLoader(), new Class<?>[] {callbacks},
                (proxy, method, args) -> {
                    calls.accept(method.getName() + (args == null ? "" : Arrays.stream(args)
                            .map(UnityScriptProxy::describe).collect(Collectors.joining(", ", "(", ")"))));
                    return null;
                }));
    }

    private static String describe(Object argument) {
        if (argument instanceof Purchase) {
            Purchase purchase = (Purchase) argument;
            return purchase.productId + " " + purchase.billingResponse + " state " + purchase.state;
        }
        return String.valueOf(argument);
    }
}
