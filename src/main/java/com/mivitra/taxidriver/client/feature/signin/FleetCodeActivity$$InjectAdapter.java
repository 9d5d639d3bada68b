/*
 * Builds and injects FleetCodeActivity for the Dagger object graph. attach looks up a binding for
 * ActionBar and the members binding of DriverActivity, and getDependencies reports both as
 * member-injection needs. get makes the activity with its no-argument constructor and injects it,
 * so attach must run before get or injectMembers.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.support.v7.app.ActionBar;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

public final class FleetCodeActivity$$InjectAdapter extends Binding<FleetCodeActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<DriverActivity> supertype;

  public FleetCodeActivity$$InjectAdapter() {
    // The first key provides the activity itself, the second its members; the false argument means
    // a new instance per get.
    super("com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", "members/com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", false, FleetCodeActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", FleetCodeActivity.class, getClass().getClassLoader());
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", FleetCodeActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is listed in getBindings, since the activity is built directly rather than through
    // constructor parameters.
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FleetCodeActivity get() {
    FleetCodeActivity result = new FleetCodeActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FleetCodeActivity object) {
    object.actionBar = actionBar.get();
    // The activity's own field is set before the inherited DriverActivity members are filled.
    supertype.injectMembers(object);
  }
}
