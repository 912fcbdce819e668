/*
 * Creates a new, uncompleted CompletableFuture for the caller to complete later.
 */
package app.coroutines;

import java.util.concurrent.CompletableFuture;

// Asynchronous future factory.
public abstract class FutureFactory {

    public static <T> CompletableFuture<T> newFuture() {
        return new CompletableFuture<>();
    }
}
