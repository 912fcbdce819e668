/*
 * Wraps a Kotlin two-argument function as a Java BiFunction, so it can be passed where a future
 * expects one.
 */
package app.coroutines;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.Function;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.future.FutureKt;

// Asynchronous future exception handler.
public final class FutureExceptionHandler implements BiFunction {
    public final Function2 action;

    public FutureExceptionHandler(Function2 action) {
        this.action = action;
    }

    public BiFunction andThen(Function function) {
        return BiFunction$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object t, Object u) {
        // The second argument is cast to Throwable, so a non-null value of any other type throws
        // ClassCastException here.
        return FutureKt.e(action, t, (Throwable) u);
    }
}
