package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import f.a_2;
import f.d_2;

/**
 * PreferenceActivity that routes content-view, menu, action-bar, title and lifecycle calls to a
 * d_2 instance.
 */
public abstract class DelegateActivity extends PreferenceActivity {
  private d_2 delegate;

  /**
   * Created on first access, so every override below reaches the same instance whichever call
   * arrives first.
   */
  private d_2 getDelegate() {
    if (delegate == null) {
      delegate = d_2.g(this, null);
    }
    return delegate;
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    // addContentView and all three setContentView overloads go to the delegate instead of
    // PreferenceActivity's own implementation.
    getDelegate().d(view, params);
  }

  public a_2 getActionBarCompat() {
    return getDelegate().m();
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().l();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().o();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().p(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The delegate is set up before super.onCreate()
    getDelegate().n();
    getDelegate().q(savedInstanceState);
    // Both delegate calls must stay ahead of this line. The other lifecycle overrides call super
    // first and the delegate afterwards.
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Delegate teardown runs only after the framework's onDestroy has finished.
    getDelegate().r();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().s(savedInstanceState);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().t();
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().w();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    getDelegate().E(title);
  }

  @Override
  public void setContentView(int layoutResId) {
    getDelegate().A(layoutResId);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().B(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().C(view, params);
  }
}
