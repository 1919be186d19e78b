// Stand-in for Prebid Mobile (a small working replacement, not the real SDK): ManagersResolver, which
// holds the context the SDK was prepared with.
package org.prebid.mobile.rendering.sdk;

import android.content.Context;

public final class ManagersResolver {
    private static final ManagersResolver INSTANCE = new ManagersResolver();

    private Context context;

    private ManagersResolver() {
    }

    public static ManagersResolver getInstance() {
        return INSTANCE;
    }

    public void prepare(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
