/*
 * Butter Knife binding that finds the tvFullName TextView under a root view and assigns it to the
 * activity, then clears that field on unbind.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivitra.avedriver.R;

public class MeetGreatActivity_ViewBinding implements Unbinder {
  private MeetGreatActivity target;

  @UiThread
  public MeetGreatActivity_ViewBinding(MeetGreatActivity target) {
    // Without a given root, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetGreatActivity_ViewBinding(MeetGreatActivity target, View source) {
    this.target = target;

    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.tvFullName, "field 'tvFullName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeetGreatActivity target = this.target;
    // unbind works only once, because target is nulled; a second call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvFullName = null;
  }
}
