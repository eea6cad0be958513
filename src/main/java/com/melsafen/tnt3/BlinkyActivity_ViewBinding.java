/*
 * Connects the activity's layout to its fields and click handler. The constructor looks up the
 * immobilizer switch and the clear-cache view, and unbind clears both so the activity can be
 * released.
 */
package com.melsafen.tnt3;

import android.view.View;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BlinkyActivity_ViewBinding implements Unbinder {
  private BlinkyActivity target;

  private View actionClearCacheView;

  @UiThread
  public BlinkyActivity_ViewBinding(BlinkyActivity target) {
    // Without an explicit root, views are looked up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BlinkyActivity_ViewBinding(final BlinkyActivity target, View source) {
    this.target = target;

    View view;
    target.mImmobilizer = Utils.findRequiredViewAsType(source, R.id.immob_switch, "field 'mImmobilizer'", Switch.class);
    view = Utils.findRequiredView(source, R.id.action_clear_cache, "method 'onTryAgainClicked'");
    actionClearCacheView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTryAgainClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BlinkyActivity target = this.target;
    // A second unbind throws rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImmobilizer = null;

    // Removing the listener drops its reference to the target activity.
    actionClearCacheView.setOnClickListener(null);
    actionClearCacheView = null;
  }
}
