/*
 * Wraps a Kotlin Function1 as a Java Function, so Kotlin lambdas work with Java function APIs.
 */
package app.functions;

import io.ktor.util.collections.ConcurrentMap;

import j$.util.function.Function$_CC;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;

// Function1 adapter.
public final class Function1Adapter implements Function {
    public final Function1 transform;

    public Function1Adapter(Function1 transform) {
        this.transform = transform;
    }

    /**
     * Falls back to the default andThen implementation supplied by the desugaring library.
     */
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object p1) {
        // Both the stored function and the argument go to a ConcurrentMap helper.
        return ConcurrentMap.b(transform, p1);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
