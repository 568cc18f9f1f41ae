package com.teldatix.remixs;

import android.content.ComponentName;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content, the toolbar as action bar (with Up when the screen
 * was reached from one of its parents), the status bar colour, the toolbar colours handed to the
 * screen, icon tinting of the options menu, and a delayed ad load after the first layout.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private Toolbar toolbar;                  // The toolbar set up as action bar, null when disabled.
    private boolean delayedAdLoadDone;        // True once onDelayedAdLoad ran for this instance.

    /** Set the activity content (usually from a layout resource). */
    protected abstract void setContentView();

    /** Return whether Up leads back to the parent that started this activity. */
    protected abstract boolean isParentReachable();

    /** Return the class names (relative to the package) of the activities that may be parents. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Return whether R.id.toolbar is set up as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Return whether the status bar takes the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar colour is known.
     * @param paletteColor the toolbar's background colour, -1 when it has none.
     * @param defaultPrimary the foreground colour to use, -1 to derive it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int paletteColor, int defaultPrimary);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so it can colour them from the toolbar.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
            } else {
                onToolbarSwatchReady(-1, -1);
            }
        }
        // Posted to the decor view, so it runs after the first layout.
        if (!delayedAdLoadDone) {
            getWindow().getDecorView().post(new Runnable() {
                @Override public void run() {
                    if (!delayedAdLoadDone) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * Load the ads once the first layout is done. Subclasses call super.
     */
    public void onDelayedAdLoad()
    {
        delayedAdLoadDone = true;
    }

    /**
     * Set the title shown in the action bar, or the activity title when there is no action bar.
     */
    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finish the menu set up by a subclass. When tintIcons is set, the item icons take the
     * contrast colour of the toolbar colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        if (tintIcons) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            int color = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether an activity can be reached through the parent hierarchy of the activity
     * that started it.
     */
    public static class ParentHelper
    {
        /**
         * Return true when the starting activity (the calling activity, else the intent extra
         * "parentClassName") is one of activity's parent classes and not the activity itself.
         * The style argument ("material") takes no part in the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            String parentName = null;
            ComponentName caller = activity.getCallingActivity();
            if (caller != null) {
                parentName = caller.getClassName();
            } else if (activity.getIntent() != null) {
                parentName = activity.getIntent().getStringExtra("parentClassName");
            }
            if (parentName == null) {
                return false;
            }
            String packageBase = activity.getPackageName() + ".";
            if (parentName.startsWith(packageBase)) {
                parentName = parentName.substring(packageBase.length());
            }
            String selfName = activity.getClass().getName();
            if (selfName.startsWith(packageBase)) {
                selfName = selfName.substring(packageBase.length());
            }
            return !parentName.equals(selfName)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(parentName);
        }
    }
}
