package com.mivorio.dev781143.app1039984;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: the content view through the screen's setContentView() hook, the toolbar
 * with its title and an Up arrow to the parent screen, the toolbar colours, a delayed ad load, and
 * an interstitial when the user leaves.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the first class of a screen's getParentClassNamesArray() is an activity of this
     * app, so that Up can open it.
     */
    public static class ParentChecker {
        /**
         * @param design The Up design the screen uses ("material": the toolbar's arrow); the
         *               answer does not depend on it.
         */
        public boolean isReachable(MivorioActivity activity, String design) {
            String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0
                    && new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the screen's parents; Up opens the first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's content view; it must hold a Toolbar with the id toolbar when
     * isToolbarEnabled().
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's background and icon colours, or
     * -1 and -1 when the theme sets no toolbar_theme.
     */
    protected abstract void onToolbarSwatchReady(int background, int iconColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, when its own views (the inflated controls) are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int[] colors = ThemeUtils.getThemeById(this, theme);
            onToolbarSwatchReady(colors[ThemeUtils.BACKGROUND], ThemeUtils.getPrimaryColor(colors));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
        // A view's posts run once it is attached, that is when the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the screen is up; screens load their ads here. The base has none of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by the screens after they inflated their menu; the screens pass false. The base
     * adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpTo(this, new Intent().setClassName(this, getParentClassNamesArray()[0]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The user leaves for another app: shows an interstitial.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AdHelper.showInterstitial(this);
    }
}
