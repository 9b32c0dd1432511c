/*
 * Checks under Robolectric that the generated ids resolve at run time: the splash layout inflates
 * and contains a contentView, and ok_Splash reads as "OK".
 */
package com.pelnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids of R.java reach the packed resources: layouts inflate and strings resolve through them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void idsOfRJavaResolveInThePackedResources() {
        Application app = RuntimeEnvironment.getApplication();
        // With a null parent the inflated root comes back unattached, so findViewById searches
        // only that layout's own tree.
        View splash = LayoutInflater.from(app).inflate(R.layout.splash, null);
        assertNotNull(splash.findViewById(R.id.contentView));
        assertEquals("OK", app.getString(R.string.ok_Splash));
    }
}
