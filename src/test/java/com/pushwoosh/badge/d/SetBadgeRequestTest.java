package com.pushwoosh.badge.d;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetBadgeRequestTest {

    @Test
    public void sendsTheCountAsGivenUnderSetBadge() throws Exception {
        b request = new b(-3);

        JSONObject params = request.getParams();

        assertEquals("setBadge", request.getMethod());
        assertEquals("{\"badge\":-3}", params.toString());
    }
}
