package com.pelnonex.jobs;

import static com.pelnonex.jobs.SettingsPurchaseJobsTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.activity.StoryActivity;
import com.pelnonex.activity.ToDoActivity;
import com.pelnonex.view.TabBarExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 20: missions, tribunal, verdicts and rewards, through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MissionsJobsTest {

    @Test
    public void toDoMissionsBadgesAndDailyStory() {
        TestApp.restart();
        TestApp.signUpAndConfirm("todo@mail.example", "secret", "Tod");
        ToDoActivity a = Robolectric.buildActivity(ToDoActivity.class).setup().get();
        serve();
        ExpandableListView list = ((TabBarExpandableListView) a.findViewById(R.id.list)).getRefreshableView();
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        a.findViewById(R.id.cAchievements).performClick();
        assertFalse(Storage.instance.toDoBadges.isEmpty());
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        a.findViewById(R.id.dailyLay).performClick();
        Intent story = shadowOf(a).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
    }
}
