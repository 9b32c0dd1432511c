package com.pelnonex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.Storage;
import com.pelnonex.service.data.TokenObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app comes up: the Application creates Storage and DisplayUtils, and Storage restores what it saved. */
@RunWith(RobolectricTestRunner.class)
public class PelnoNexApplicationTest {

    @Test
    public void comesUpWithStorageThatRestoresTheSavedLogin() {
        PelnoNexApplication app = (PelnoNexApplication) RuntimeEnvironment.getApplication();
        // Robolectric keeps statics between tests: bring Storage up on this test's application
        Storage.instance = null;
        app.onCreate();
        TokenObject token = new TokenObject();
        token.uid = 42;
        token.token = "abc";
        Storage.instance.setTokenObject(token);

        // a new process: the singletons are gone until the Application comes up again
        Storage.instance = null;
        DisplayUtils.instance = null;
        app.onCreate();

        assertNotNull(DisplayUtils.instance);
        assertSame(app, Storage.instance.getContext());
        assertNotNull(Storage.instance.bigImageLoadingOptions);
        assertTrue(Storage.instance.isLogged());
        assertEquals(42, Storage.instance.getMyId());
        assertEquals("uid=42&token=abc", Storage.instance.getAuthString());
    }
}
