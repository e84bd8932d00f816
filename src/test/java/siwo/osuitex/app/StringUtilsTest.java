/*
 * Checks that strTobytes with no charset gives the same bytes as GBK, that with a named charset it
 * uses that charset, and that byteMerger appends the second array after the first.
 */
package siwo.osuitex.app;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.Charset;

import siwo.osuitep.utils.StringUtils;

// Text encoded for printing, byte arrays joined.
public class StringUtilsTest {
    @Test
    public void encodesForPrintingAndJoinsBytes() {
        String text = "Orden 7 完成";
        assertArrayEquals(text.getBytes(Charset.forName("GBK")), StringUtils.strTobytes(text));
        assertArrayEquals(text.getBytes(Charset.forName("UTF-16LE")), StringUtils.strTobytes(text, "UTF-16LE"));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, StringUtils.byteMerger(new byte[]{1, 2, 3}, new byte[]{4, 5}));
    }
}
