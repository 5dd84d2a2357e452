package com.pushwoosh.inapp.j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pushwoosh.inapp.j.l.b;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GetInAppsRequestTest {

    private final a request = new a();

    @Test
    public void asksInTheDefaultLanguageAndParsesEveryInApp() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("{\"language\":\"fr\"}", request.getParams().toString());
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("getInApps", request.getMethod());

        List<b> inApps = request.parseResponse(new JSONObject(
                "{\"inApps\":[{\"code\":\"c1\",\"url\":\"u1\"},{\"code\":\"c2\",\"url\":\"u2\"}]}"));

        assertEquals(2, inApps.size());
        assertEquals("c1", inApps.get(0).getCode());
        assertEquals("u2", inApps.get(1).getUrl());
    }

    @Test
    public void answerWithoutInAppsGivesAnImmutableEmptyList() throws Exception {
        List<b> inApps = request.parseResponse(new JSONObject("{\"other\":1}"));

        assertTrue(inApps.isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> inApps.add(null));
    }

    @Test
    public void malformedElementFailsTheWholeAnswer() {
        assertThrows(JSONException.class, () -> request.parseResponse(new JSONObject(
                "{\"inApps\":[{\"code\":\"c1\",\"url\":\"u1\"},{\"code\":\"c2\"}]}")));
    }
}
