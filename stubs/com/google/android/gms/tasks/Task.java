// Stand-in for Play services' Task: a result that completes, or fails, once.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<T> {
    final CompletableFuture<T> future = new CompletableFuture<>();

    public void complete(T result) {
        future.complete(result);
    }

    public void fail(Exception error) {
        future.completeExceptionally(error);
    }
}
