package com.pushwoosh.e.a.a.a.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceListenerWrapperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences wrapped = context.getSharedPreferences("wrapped", Context.MODE_PRIVATE);
    private final SharedPreferences notifying = context.getSharedPreferences("notifying", Context.MODE_PRIVATE);

    @Test
    public void forwardsChangesWithTheWrappedPreferences() {
        List<Object> calls = new ArrayList<>();
        e wrapper = new e(wrapped, (preferences, key) -> {
            calls.add(preferences);
            calls.add(key);
        });
        notifying.registerOnSharedPreferenceChangeListener(wrapper);

        notifying.edit().putInt("count", 1).commit();

        assertEquals(2, calls.size());
        assertSame(wrapped, calls.get(0));
        assertEquals("count", calls.get(1));
    }

    @Test
    public void equalWhenPreferencesAndListenerAre() {
        List<String> keys = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> keys.add(key);
        e wrapper = new e(wrapped, listener);

        assertEquals(wrapper, new e(wrapped, listener));
        assertEquals(wrapper.hashCode(), new e(wrapped, listener).hashCode());
        assertNotEquals(wrapper, new e(notifying, listener));
        assertNotEquals(wrapper, new e(wrapped, (p, key) -> { }));
        assertNotEquals(wrapper, new e(null, listener));
        assertNotEquals(new e(wrapped, null), wrapper);
        assertEquals(new e(null, null), new e(null, null));

        // So an equal wrapper unregisters the one registered.
        notifying.registerOnSharedPreferenceChangeListener(wrapper);
        notifying.unregisterOnSharedPreferenceChangeListener(new e(wrapped, listener));
        notifying.edit().putInt("count", 2).commit();
        assertEquals(0, keys.size());
    }
}
