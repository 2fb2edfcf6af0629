/*
 * Exercises the database bridge module through AppHost, which runs one bridge call from a text
 * line of "Module.method" followed by a JSON argument array and returns a Result holding the
 * resolved value, any reject code and the callbacks. Each test starts a fresh host and opens the
 * "main" database first. That leaves the sealed passphrase for "main" in the "dfconfig"
 * preferences before the test body runs. The constants are ready-made argument arrays: two table
 * definitions and three people rows.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratatro.host.AppHost;
import com.facebook.react.bridge.ReadableMap;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseModuleTest {
    /**
     * Argument array for createTable: the table name, then the full CREATE statement it runs.
     */
    private static final String KV = "[\"kv\", \"CREATE TABLE kv (id TEXT PRIMARY KEY, value TEXT)\"]";
    private static final String PEOPLE = "[\"people\", \"CREATE TABLE people (id INTEGER PRIMARY KEY, name TEXT, team TEXT)\"]";
    /**
     * Three rows for one insertRows call; ids 1 and 3 are on team red, so a red filter matches two
     * rows.
     */
    private static final String THREE = "[\"people\", [{\"id\":1,\"name\":\"Ann\",\"team\":\"red\"},"
            + "{\"id\":2,\"name\":\"Bob\",\"team\":\"blue\"},{\"id\":3,\"name\":\"Cid\",\"team\":\"red\"}]]";

    private AppHost host;

    @Before
    public void initialize() throws Exception {
        host = AppHost.start();
        // Every test needs the database open; initialize resolves true.
        assertEquals(true, call("DatabaseModule.initialize [\"main\"]"));
    }

    /**
     * Returns only the resolved value; tests that check a reject code or callbacks use host.call
     * directly.
     */
    private Object call(String line) throws Exception {
        return host.call(line).value;
    }

    /**
     * Preferences where the module keeps each database's sealed passphrase under its id and the
     * set of known databases under "databases".
     */
    private SharedPreferences dfconfig() {
        return host.app.getSharedPreferences("dfconfig", Context.MODE_PRIVATE);
    }

    @Test
    public void initializeAgainReopensTheDatabaseWithItsRows() throws Exception {
        call("DatabaseModule.createTable " + PEOPLE);
        call("DatabaseModule.insertRow [\"people\", {\"id\":7,\"name\":\"Eve\"}]");
        // Read before the second initialize so the test can show the stored passphrase is reused
        // rather than replaced, and the row survives the reopen.
        String passphrase = dfconfig().getString("main", null);
        assertEquals(true, call("DatabaseModule.initialize [\"main\"]"));
        assertEquals(passphrase, dfconfig().getString("main", null));
        // Query arguments run distinct, table, columns, selection, selectionArgs, groupBy, having,
        // orderBy, limit; only name is selected, so Eve's id is left out.
        assertEquals("[{\"name\":\"Eve\"}]",
                call("DatabaseModule.query [false, \"people\", [\"name\"], null, null, null, null, null, null]").toString());
    }

    @Test
    public void setReplacesAndGetReturnsTheStoredValue() throws Exception {
        assertEquals(true, call("DatabaseModule.createTable " + KV));
        call("DatabaseModule.set [\"kv\", \"a\", \"alpha\"]");
        // A second set on the same key resolves true and overwrites, so get sees "again" and not
        // "alpha".
        assertEquals(true, call("DatabaseModule.set [\"kv\", \"a\", \"again\"]"));
        assertEquals("again", ((ReadableMap) call("DatabaseModule.get [\"kv\", \"a\"]")).getString("value"));
        // A missing key resolves null instead of rejecting.
        assertNull(call("DatabaseModule.get [\"kv\", \"b\"]"));
    }

    @Test
    public void queryWithSelectionArgsReturnsMatchingRowsInOrder() throws Exception {
        call("DatabaseModule.createTable " + PEOPLE);
        assertEquals(true, call("DatabaseModule.insertRows " + THREE));
        // "team = ?" with "red" keeps Ann (id 1) and Cid (id 3); "id DESC" puts Cid first.
        assertEquals("[{\"name\":\"Cid\"},{\"name\":\"Ann\"}]", call("DatabaseModule.query "
                + "[false, \"people\", [\"name\"], \"team = ?\", [\"red\"], null, null, \"id DESC\", null]").toString());
    }

    @Test
    public void queryWithANumberAmongTheSelectionArgsResolvesNull() throws Exception {
        call("DatabaseModule.createTable " + PEOPLE);
        // The number 1 among the selection args makes the query resolve with null, so the test
        // checks resolved rather than a reject code.
        AppHost.Result result = host.call("DatabaseModule.query [false, \"people\", [\"name\"], \"id = ?\", [1], null, null, null, null]");
        assertTrue(result.resolved);
        assertNull(result.value);
    }

    @Test
    public void initializeRejectsWhenTheKeystoreKeyIsGone() throws Exception {
        // Deleting the keystore entry named after the database makes the reopen reject with
        // SQL_ERROR.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("main");
        assertEquals("SQL_ERROR", host.call("DatabaseModule.initialize [\"main\"]").code);
    }

    @Test
    public void deleteReturnsTheCountDeleted() throws Exception {
        call("DatabaseModule.createTable " + PEOPLE);
        call("DatabaseModule.insertRows " + THREE);
        // Resolves with the count of rows removed: the two red rows of the three.
        assertEquals(2, call("DatabaseModule.delete [\"people\", \"team = ?\", [\"red\"]]"));
    }

    @Test
    public void everyCallOnAnUnknownTableRejectsNoTable() throws Exception {
        for (String line : new String[]{"get [\"nope\", \"a\"]", "set [\"nope\", \"a\", \"b\"]",
                "insertRow [\"nope\", {}]", "insertRows [\"nope\", []]", "delete [\"nope\", null, null]",
                "query [false, \"nope\", null, null, null, null, null, null, null]"}) {
            // The line doubles as the assertion message, so a failure names the call that did not
            // reject.
            assertEquals(line, "NO_TABLE", host.call("DatabaseModule." + line).code);
        }
    }

    @Test
    public void clearCacheDeletesTheFilesAndCallsBackTrue() throws Exception {
        assertTrue(host.app.getDatabasePath("main.db").exists());
        // clearCache answers through its first callback, whose first argument is true, not through
        // the promise value.
        assertEquals(true, host.call("DatabaseModule.clearCache [null]").callbacks.get(0)[0]);
        assertFalse(host.app.getDatabasePath("main.db").exists());
        // The "databases" set is gone from dfconfig, not just emptied.
        assertNull(dfconfig().getStringSet("databases", null));
    }

    @Test
    public void passphraseRoundTripsThroughTheKeystoreKey() {
        // encryptString seals text with the keystore key of the given id; decryptString reverses
        // it with the same id.
        String sealed = DatabaseHelper.encryptString("main", "pass phrase");
        assertNotEquals("pass phrase", sealed);
        assertEquals("pass phrase", DatabaseHelper.decryptString("main", sealed));
        // The stored passphrase is the sealed form of a 127-character one; another id's key can't open it.
        assertEquals(127, DatabaseHelper.decryptString("main", dfconfig().getString("main", null)).length());
        // createKeys makes a separate key for "other", and decrypting text sealed under "main"
        // with it gives null.
        DatabaseHelper.createKeys(host.app, "other");
        assertNull(DatabaseHelper.decryptString("other", sealed));
    }
}
