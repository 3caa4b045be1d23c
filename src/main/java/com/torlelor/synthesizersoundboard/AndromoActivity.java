package com.torlelor.synthesizersoundboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the title
 * in the action bar and reports the theme's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // Reported once the screen's own onCreate has set up its views
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run()
            {
                onToolbarSwatchReady(ThemeUtils.getAttributeColor(AndromoActivity.this, R.attr.colorPrimary),
                        ThemeUtils.getAttributeColor(AndromoActivity.this, android.R.attr.colorAccent));
            }
        });
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    // primaryColor and accentColor are -1 when the theme gives none
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
    }

    protected void setToolbarTitle(int resId)
    {
        if (isToolbarEnabled()) {
            setTitle(resId);
        }
    }

    public void onDelayedAdLoad()
    {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    static class ParentChecker
    {
        // True when the manifest names a parent activity that Up can reach
        boolean isReachable(Activity activity, String style)
        {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
