package com.pelnonex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.Storage;
import com.pelnonex.TestApp;
import com.pelnonex.service.data.TokenObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app comes up: the Application creates Storage and DisplayUtils, and Storage restores what it saved. */
@RunWith(RobolectricTestRunner.class)
public class PelnoNexApplicationTest {

    @Test
    public void comesUpWithStorageThatRestoresTheSavedLogin() {
        PelnoNexApplication app = TestApp.restart();
        TokenObject token = new TokenObject();
        token.uid = 42;
        token.token = "abc";
        // Saved through Storage, so it has to outlast the static instance restart() clears.
        Storage.instance.setTokenObject(token);

        // a new process: the singletons are gone until the Application comes up again
        TestApp.restart();

        assertNotNull(DisplayUtils.instance);
        // The rebuilt Storage is bound to the same Application, which Robolectric keeps for the
        // whole test.
        assertSame(app, Storage.instance.getContext());
        assertNotNull(Storage.instance.bigImageLoadingOptions);
        assertTrue(Storage.instance.isLogged());
        assertEquals(42, Storage.instance.getMyId());
        // Built from the restored token: uid 42 and token "abc" give "uid=42&token=abc".
        assertEquals("uid=42&token=abc", Storage.instance.getAuthString());
    }
}
