/*
 * Gives a framework preference screen the compatibility toolkit's behaviour by keeping one lazily
 * created delegate. Content-view, menu, action-bar and title calls are forwarded to it, as are the
 * configuration, create, post-create, post-resume, stop and destroy callbacks. The content-view
 * overloads replace the superclass behaviour outright, while the lifecycle callbacks call both the
 * superclass and the delegate. Subclasses reach the action bar through getActionBarCompat.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * PreferenceActivity that routes content-view, menu, action-bar, title and lifecycle calls to a
 * AppCompatDelegate instance.
 */
public abstract class DelegateActivity extends PreferenceActivity {
  private AppCompatDelegate delegate;

  /**
   * Creates the delegate on first use with no callback. The field is never reset, so every later
   * call, including the two in onCreate, gets the same instance.
   */
  private AppCompatDelegate getDelegate() {
    if (delegate == null) {
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().addContentView(view, params);
  }

  public ActionBar getActionBarCompat() {
    return getDelegate().getSupportActionBar();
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
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The superclass runs first and the delegate second; onPostCreate, onPostResume, onStop and
    // onDestroy keep the same order.
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The delegate is set up before super.onCreate()
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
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
    // Only the title text reaches the delegate; the colour argument goes to the superclass alone.
    getDelegate().setTitle(title);
  }

  @Override
  public void setContentView(int layoutResId) {
    // None of the three content-view overloads calls the superclass, so the delegate alone builds
    // the view hierarchy.
    getDelegate().setContentView(layoutResId);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }
}
