/*
 * Dagger 1 binding that creates MessagesActivity and injects its members. attach resolves an
 * ActionBar binding and the members binding of DriverActivity. getDependencies reports both as
 * member-injection dependencies. injectMembers sets the actionBar field and then hands the
 * inherited members to the superclass binding. attach must run before get or injectMembers,
 * because both binding fields start null.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.support.v7.app.ActionBar;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

public final class MessagesActivity$$InjectAdapter
    extends Binding<MessagesActivity>
{
    private Binding<ActionBar> actionBarBinding;
    private Binding<DriverActivity> activityBinding;

    public MessagesActivity$$InjectAdapter()
    {
        // The first key provides instances and the second injects members; false marks the binding
        // as not a singleton.
        super("com.mivitra.taxidriver.client.feature.pickup.MessagesActivity", "members/com.mivitra.taxidriver.client.feature.pickup.MessagesActivity",
              false, MessagesActivity.class);
    }

    @Override
    public void attach(Linker linker)
    {
        actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", MessagesActivity.class,
                                                                                              getClass().getClassLoader());
        // The "members/" key asks for DriverActivity's member injector, not for a provider of
        // instances.
        activityBinding = (Binding<DriverActivity>) linker.requestBinding(
            "members/com.mivitra.taxidriver.client.core.app.DriverActivity", MessagesActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(actionBarBinding);
        injectMembersBindings.add(activityBinding);
    }

    @Override
    public MessagesActivity get()
    {
        // Built with the no-argument constructor, then filled by injectMembers.
        MessagesActivity result = new MessagesActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MessagesActivity object)
    {
        object.actionBar = actionBarBinding.get();
        // The superclass members are injected after actionBar is set.
        activityBinding.injectMembers(object);
    }
}
