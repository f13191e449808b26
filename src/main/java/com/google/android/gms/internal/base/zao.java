package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.ContextPermissions;

public final class zao extends ContextPermissions {
    @Deprecated
    public static Intent zaa(Context context, BroadcastReceiver sink, IntentFilter filter) {
        // On the branch where zan.zaa() is true, the inner check repeats it, so that path always
        // passes Context.RECEIVER_EXPORTED.
        return zan.zaa()
                ? context.registerReceiver(sink, filter, zan.zaa() ? Context.RECEIVER_EXPORTED : 0)
                : context.registerReceiver(sink, filter);
    }
}
