/*
 * Runnable that stores a target, an argument and a type code, then in run() casts the pair
 * according to that code: 0 calls ComponentRuntime.d and 1 calls ComponentRuntime.c, each with a
 * Provider, and any other value calls EventBus.a with a Map.Entry and an Event.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class a implements Runnable {
    public final int b;
    public final Object d;
    public final Object c;

    public a(Object target, Object argument, int type) {
        this.b = type;
        this.d = target;
        this.c = argument;
    }

    @Override
    public final void run() {
        int flags = this.b;
        Object target = this.d;
        Object result = this.c;
        switch (flags) {
            case 0:
                ComponentRuntime.d((OptionalProvider) target, (Provider) result);
                break;
            case 1:
                ComponentRuntime.c((LazySet) target, (Provider) result);
                break;
            default:
                EventBus.a((Map.Entry) target, (Event) result);
                break;
        }
    }
}
