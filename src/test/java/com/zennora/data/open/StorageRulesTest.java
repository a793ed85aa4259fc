/*
 * Checks the two-tier event store: a SQLite-backed DatabaseManager, and the SharedPreferences
 * backup it falls back on, and then how the backup store handles where and order strings on its
 * own. The first test makes SQLite refuse rows, once with a duplicate sequence and once with a
 * folder sitting at the database path. It expects each refused row to land in the backup
 * preferences, to be counted and queried with the SQLite rows, and to leave the backup when
 * deleted. The second test fills a BackupStorage directly and reads it back with several where and
 * order strings.
 */
package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The event store's rules: SQLite with the backup store behind it, and the backup's where/order. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    /**
     * The timestamp is a fixed base plus the sequence, so sequence 1 gives 1700000000001. The
     * "level" entry lets the tests check that ext survives the round trip.
     */
    private static AnalyticsEvent event(String funId, long sequence) {
        HashMap<String, String> ext = new HashMap<>();
        ext.put("level", "3");
        return new AnalyticsEvent(Sdk.app(), funId, ext, 1700000000000L + sequence, sequence, "s-1");
    }

    /**
     * Reduces query results to their sequences so the ordering assertions compare plain lists.
     */
    private static List<Long> sequences(List<AnalyticsEvent> events) {
        List<Long> result = new ArrayList<>();
        for (AnalyticsEvent event : events) {
            result.add(event.sequence);
        }
        return result;
    }

    @Test
    public void whatSqliteRefusesGoesToTheBackupStore() throws Exception {
        // The preferences file the backup writes to; its entry count shows whether a row went to
        // SQLite or to the backup.
        SharedPreferences backup = Sdk.app().getSharedPreferences("__wk_backup_storage__a", 0);
        DatabaseManager db = new DatabaseManager(Sdk.app(), "events.db", new DbConfig());
        assertEquals(1, db.insert(event("first", 1)));
        // Sequence 1 again, so SQLite rejects the row, yet the manager still returns 1 because the
        // row is kept in the backup.
        assertEquals("same primary key: SQLite refuses", 1, db.insert(event("again", 1)));
        assertEquals(1, backup.getAll().size());
        // count spans both tiers: one SQLite row plus one backup row gives 2.
        assertEquals(2, db.count(AnalyticsEvent.class, null));

        // "1" as the where clause matches every row; the SQLite row is expected first and the
        // backup row after it.
        List<AnalyticsEvent> all = db.query(AnalyticsEvent.class, "1", "_d", 20);
        assertEquals("first", all.get(0).funId);
        // The SQLite row has txtFlag false, while the backup row's ext gains "txt"="1" next to its
        // own "level".
        assertFalse(all.get(0).txtFlag);
        assertEquals("again", all.get(1).funId);
        assertEquals(1700000000001L, all.get(1).timestamp);
        JSONObject ext = new JSONObject(all.get(1).toJson().getString("ext"));
        assertEquals("1", ext.getString("txt"));
        assertEquals("3", ext.getString("level"));
        // Deleting the combined list removes both rows and must empty the backup preferences too.
        assertEquals(2, db.delete(all));
        assertEquals(0, db.count(AnalyticsEvent.class, null));
        assertTrue(backup.getAll().isEmpty());

        // A directory at the database path keeps SQLite from opening it, so every write on this
        // manager takes the backup route.
        assertTrue(Sdk.app().getDatabasePath("broken.db").mkdirs()); // a folder where the file goes
        DatabaseManager broken = new DatabaseManager(Sdk.app(), "broken.db", new DbConfig());
        assertEquals(1, broken.insert(event("kept", 5)));
        assertEquals(1, backup.getAll().size());
        // With no usable database, count, query and delete still work through the backup alone.
        assertEquals(1, broken.count(AnalyticsEvent.class, null));
        all = broken.query(AnalyticsEvent.class, "1", "_d", 20);
        assertEquals("kept", all.get(0).funId);
        assertEquals(1, broken.delete(all));
        assertTrue(backup.getAll().isEmpty());
    }

    @Test
    public void backupStoreReadsWhereTermsAndOrdersByThePrimaryKey() {
        // Inserted out of sequence order so that the ordering is visible.
        BackupStorage store = new BackupStorage(Sdk.app());
        store.insert(event("pay", 9));
        store.insert(event("login", 10));
        store.insert(event("pay", 2));

        // Order keys are matched ignoring case ("_D ASC"), and _d orders by sequence; a limit of 0
        // returns every row.
        assertEquals(Arrays.asList(2L, 9L, 10L), sequences(store.query(AnalyticsEvent.class, null, "_D ASC", 0)));
        // With two order terms the result is still expected in _d descending order: 10, 9, 2.
        assertEquals(Arrays.asList(10L, 9L, 2L), sequences(store.query(AnalyticsEvent.class, null, "_c, _d desc", 0)));
        // Limit 2 keeps the first two rows after ordering.
        assertEquals(Arrays.asList(10L, 9L), sequences(store.query(AnalyticsEvent.class, "1", "_d desc", 2)));
        // Terms joined by "and" match in either case; _a matches the funId "pay", and
        // _h='wifinormal' holds for these events, so sequences 9 and 2 return.
        assertEquals(Arrays.asList(9L, 2L), sequences(store.query(AnalyticsEvent.class,
                "_A = 'pay' and _h='wifinormal'", "_d desc", 0)));
        // These events were built with session "s-1", so a term asking for "s-2" must empty the
        // result rather than be ignored.
        assertTrue(store.query(AnalyticsEvent.class, "_a='pay' and _b='s-2'", null, 0).isEmpty());
    }
}
