package siwo.osuitex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text rules the terminal rests on. */
@RunWith(RobolectricTestRunner.class)
public class TextUtilTest {

    @Test
    public void hexRoundTripGivesTheBytesBack() {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        String hex = TextUtil.toHexString(all);
        assertEquals("00 01 ", hex.substring(0, 6));
        assertEquals("7F 80 ", hex.substring(127 * 3, 129 * 3));
        assertEquals("FF ", hex.substring(255 * 3));
        assertArrayEquals(all, TextUtil.fromHexString(hex));
        assertArrayEquals(new byte[]{0x41, 0x0A}, TextUtil.fromHexString("410a"));
    }

    @Test
    public void caretStringShowsControlsAndKeepsNewlineOnlyWhenAsked() {
        assertEquals("ok^M^J", TextUtil.toCaretString("ok\r\n", false).toString());
        assertEquals("ok^M\n", TextUtil.toCaretString("ok\r\n", true).toString());
        assertEquals("^@^[", TextUtil.toCaretString("\u0000\u001b", true).toString());
        assertEquals("plain text", TextUtil.toCaretString("plain text", false).toString());
    }

    @Test
    public void hexWatcherRewritesOnlyWhileEnabled() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        TextUtil.HexWatcher watcher = new TextUtil.HexWatcher(field);
        field.addTextChangedListener(watcher);
        field.setText("41 0a");
        assertEquals("41 0a", field.getText().toString());
        watcher.enable(true);
        field.setText("410ax");
        assertEquals("41 0A", field.getText().toString());
        field.getText().append("b7c");
        assertEquals("41 0A B7 C", field.getText().toString());
        watcher.enable(false);
        field.setText("zz");
        assertEquals("zz", field.getText().toString());
    }
}
