/*
 * Scans src/main/res, relative to the working directory, for the type and name of every resource.
 * File-based resources come from directory and file names, and value resources from the XML
 * elements that VALUE matches. Each one is then resolved through the matching nested class of R by
 * reflection, and the test checks that the id leads back to the same type and name.
 */
package com.pelnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource src/main/res defines reaches the packed resources under the id R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    private static final Pattern VALUE = Pattern.compile(
            "<(string|color|dimen|plurals|style|attr|string-array|integer-array|array|integer|bool)\\s+name=\"([\\w.]+)\"");

    @Test
    public void definedResourcesResolveByTheirRJavaIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String[]> defined = new ArrayList<>();
        for (File dir : new File("src/main/res").listFiles()) {
            // The qualifier after the first dash is dropped, so drawable-hdpi counts as drawable
            // and values-v21 as values.
            String type = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                String name = f.getName().replaceFirst("\\..*$", "");
                if (!type.equals("values")) {
                    defined.add(new String[] {type, name});
                } else if (!name.equals("public") && !name.equals("gen_ids")) {
                    Matcher m = VALUE.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                    while (m.find()) {
                        // string-array and integer-array fall under R's array class.
                        defined.add(new String[] {m.group(1).endsWith("array") ? "array" : m.group(1), m.group(2)});
                    }
                }
            }
        }
        // Guards against an empty scan, which would let the loop below pass with nothing checked.
        assertTrue(defined.size() > 500);
        for (String[] r : defined) {
            // Field names replace dots with underscores, so a style named Theme.App is looked up
            // as Theme_App.
            int id = R.class.getClassLoader().loadClass("com.pelnonex.R$" + r[0])
                    .getField(r[1].replace('.', '_')).getInt(null);
            assertEquals(r[0] + "/" + r[1], r[0] + "/" + r[1], res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        }
    }
}
