/*
 * Lets a PreferenceActivity use an AppCompat action bar, menu inflater and themed content views by
 * sending its lifecycle callbacks and content-view calls to one AppCompatDelegate. The delegate is
 * created on first use and then reused, so every call reaches the same object. In onCreate the
 * view factory is installed and the delegate is created before the superclass runs.
 */
package jaltano.motodisplayhandwave;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created lazily by getDelegate and never replaced afterwards.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if(delegate==null) {
            // The null callback means no AppCompatCallback is notified of action mode events.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The factory must be installed before super.onCreate, before any layout is inflated, so
        // that views are swapped for their AppCompat forms.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies the new title into the delegate so the AppCompat action bar shows the same text
        // as the activity.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int contentLayoutResourceId) {
        // All three setContentView forms go through the delegate, which places the content under
        // its own decor view.
        getDelegate().setContentView(contentLayoutResourceId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }
}
