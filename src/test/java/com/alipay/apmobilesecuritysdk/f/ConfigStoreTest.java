/*
 * Tests a_2's two ways of keeping a named value: through a Context's shared preferences, and
 * through a file under external storage that holds JSON whose values are c_2.a output. setUp
 * mounts external storage and creates the .SystemConfig folder where the file-name tests place the
 * file. tearDown clears the system property named after the file, so no test sees another's
 * leftover.
 */
package com.alipay.apmobilesecuritysdk.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.alipay.security.mobile.module.a.a.c_2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private static final String FILE = "vkeyid_settings";
    private Context context;
    private File stored;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        stored = new File(Environment.getExternalStorageDirectory(), ".SystemConfig/" + FILE);
        stored.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        System.clearProperty(FILE);
    }

    private static String encrypted(String key, String value) throws Exception {
        // Builds the file content the reader is expected to parse: one JSON key whose value is
        // c_2.a applied with c_2.a() as its first argument.
        return new JSONObject().put(key, c_2.a(c_2.a(), value)).toString();
    }

    @Test
    public void contextStoreKeepsValueEncryptedAndRefusesBlankNames() {
        a_2.a(context, FILE, "apdid", "token-42");
        assertEquals("token-42", a_2.a(context, FILE, "apdid"));
        String raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("apdid", null);
        // The stored preference must not contain the plain value, yet the read above must still
        // return it.
        assertFalse(raw.contains("token-42"));

        // A blank file name or a null context must write nothing, and a read with a null context
        // must return null.
        a_2.a(context, " ", "apdid", "x");
        a_2.a((Context) null, "no_context", "apdid", "x");
        assertTrue(context.getSharedPreferences(" ", 0).getAll().isEmpty());
        assertTrue(context.getSharedPreferences("no_context", 0).getAll().isEmpty());
        assertNull(a_2.a((Context) null, FILE, "apdid"));
    }

    @Test
    public void fileNameStoreReadsTheStoredValueAndNullsMissingKeyOrBadText() throws Exception {
        Files.write(stored.toPath(), encrypted("apdid", "from-file").getBytes(StandardCharsets.UTF_8));
        assertEquals("from-file", a_2.a(FILE, "apdid"));

        assertNull(a_2.a(FILE, "missing"));
        Files.write(stored.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        // Text that is not JSON must read as null rather than throw.
        assertNull(a_2.a(FILE, "apdid"));
    }

    @Test
    public void fileNameWriteStoresTheValueWhereTheReaderLooks() throws Exception {
        Files.write(stored.toPath(), encrypted("apdid", "old").getBytes(StandardCharsets.UTF_8));
        // Writing a second key first lets the later asserts show that updating apdid keeps utdid
        // in the same store.
        a_2.a(FILE, "utdid", "u-1");
        a_2.a(FILE, "apdid", "new");
        assertEquals("new", a_2.a(FILE, "apdid"));
        // Clearing the property before reading again shows that both values still come back
        // without it, from what was written to storage.
        System.clearProperty(FILE);
        assertEquals("new", a_2.a(FILE, "apdid"));
        assertEquals("u-1", a_2.a(FILE, "utdid"));
    }
}
