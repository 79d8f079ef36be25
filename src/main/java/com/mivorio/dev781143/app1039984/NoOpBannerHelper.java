/*
 * Banner-style helper that always reports itself disabled, with type AdType.NONE.
 */
package com.mivorio.dev781143.app1039984;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelper extends AdHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getType() {
        return AdType.NONE;
    }

    /**
     * Both show methods return false without touching the activity or container, so callers see no
     * ad shown.
     */
    @Override
    protected final boolean showInView(final Activity activity, final View container) {
        return false;
    }

    @Override
    public final boolean showInGroup(final Activity activity, final ViewGroup container, final int position) {
        return false;
    }
}
