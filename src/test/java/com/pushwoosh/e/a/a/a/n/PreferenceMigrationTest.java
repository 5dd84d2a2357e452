package com.pushwoosh.e.a.a.a.n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pushwoosh.e.a.a.a.e;
import com.pushwoosh.e.a.a.a.f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PreferenceMigrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private int edits;
    private boolean commitFails;

    /** The destination store, counting edits and failing commits when asked. */
    private final e destination = new e(context, "destination") {
        @Override
        public f edit() {
            edits++;
            return commitFails ? new f(context.getSharedPreferences("lost", 0).edit()) {
                @Override
                public boolean commit() {
                    return false;
                }
            } : super.edit();
        }
    };

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void movesEveryTypedEntryAndClearsTheSources() {
        Set<String> tags = new HashSet<>(Arrays.asList("a", "b"));
        prefs("first").edit().putString("name", "x").putStringSet("tags", tags).putInt("int", 7)
                .putLong("long", 1L << 40).commit();
        prefs("second").edit().putFloat("float", 1.5f).putBoolean("flag", true).commit();

        new a(Arrays.asList(prefs("first"), prefs("empty"), prefs("second"))).a(destination);

        SharedPreferences moved = prefs("destination");
        assertEquals("x", moved.getString("name", null));
        assertEquals(tags, moved.getStringSet("tags", null));
        assertEquals(7, moved.getInt("int", 0));
        assertEquals(1L << 40, moved.getLong("long", 0));
        assertEquals(1.5f, moved.getFloat("float", 0), 0);
        assertTrue(moved.getBoolean("flag", false));
        assertTrue(prefs("first").getAll().isEmpty());
        assertTrue(prefs("second").getAll().isEmpty());
        // The empty source makes no edit.
        assertEquals(2, edits);
    }

    @Test
    public void failedCommitKeepsTheSource() {
        commitFails = true;
        prefs("kept").edit().putString("name", "x").commit();

        new a(Collections.singletonList(prefs("kept"))).a(destination);

        assertEquals("x", prefs("kept").getString("name", null));
        assertFalse(prefs("destination").contains("name"));
    }
}
