package com.pushwoosh.inapp.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlDataTest {

    @Test
    public void equalByCodeThenByUrlIgnoringHtml() {
        // With a code, only the code counts.
        a withCode = new a("code", "url1", "<p>1</p>");
        assertEquals(withCode, new a("code", "url2", "<p>2</p>"));
        assertNotEquals(withCode, new a("other", "url1", "<p>1</p>"));
        assertNotEquals(withCode, new a(null, "url1", "<p>1</p>"));
        assertNotEquals(new a(null, "url1", "<p>1</p>"), withCode);

        // Without codes the urls decide.
        a noCode = new a(null, "url", "<p>1</p>");
        assertEquals(noCode, new a(null, "url", "<p>2</p>"));
        assertEquals(noCode.hashCode(), new a(null, "url", "<p>2</p>").hashCode());
        assertNotEquals(noCode, new a(null, "other", "<p>1</p>"));
        assertNotEquals(noCode, new a(null, null, "<p>1</p>"));
        assertEquals(new a(null, null, "x"), new a(null, null, "y"));
        assertNotEquals(noCode, "url");
    }
}
