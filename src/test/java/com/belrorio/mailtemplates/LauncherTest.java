/*
 * Checks that the manifest's launcher intent names ListGroupsActivity. It also checks that, with
 * no groups stored, the group screen starts with its empty-list text shown and its list hidden.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheGroupListWithItsEmptyText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest, so moving the launcher entry to another activity
        // fails here.
        assertEquals(ListGroupsActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ListGroupsActivity.class, launch).setup().get();
        TestSupport.idle();

        // The expected empty state relies on this test storing no groups before the screen is
        // built.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lGroups).getVisibility());
    }
}
