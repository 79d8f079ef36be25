package com.mivorio.dev781143.app1039984;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the helpers that show an ad inside a screen's views (banner, native, overlay, panel).
 */
public abstract class AdHelperBase {

    /**
     * @return Whether this is enabled or not.
     */
    protected abstract boolean isEnabled();

    /**
     * @return The AdType of this helper.
     */
    protected abstract int getType();

    /**
     * Shows an ad in the container.
     *
     * @return Whether an ad was shown or not.
     */
    protected abstract boolean showInView(Activity activity, View container);

    /**
     * Shows an ad in the group at the position.
     *
     * @return Whether an ad was shown or not.
     */
    public abstract boolean showInGroup(Activity activity, ViewGroup container, int position);
}
