/*
 * Robolectric tests for the Control timing screen, each run against its own OrderServer started
 * with port 0, whose URL is put in both osuitex system properties. Helpers reach Control from
 * Labores through a chain of taps, advance time by idling the main looper, and drive the save bar.
 * The tests check the timer text and state messages, the JSON posted when the server is up, the
 * line appended to altatosend.txt when it is down, and that a residence order with a short id
 * posts nothing.
 */
package siwo.osuitex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import orderserver.OrderServer;

// The hand timer and its saves. Each Control left open keeps a spinning stopwatch thread: keep them few.
// Instrumenting the app's classes puts their clock (System.currentTimeMillis) on Robolectric's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "siwo.osuitex.app")
public class ControlTest {
    /**
     * A fresh server per test, so orders() holds only what that test sent.
     */
    private OrderServer server;

    @Before
    public void startServer() throws Exception {
        server = new OrderServer(0);
        // Both URLs point at the same server and are set before any activity is built.
        System.setProperty("osuitex.orders.url", server.url());
        System.setProperty("osuitex.notes.url", server.url());
    }

    @After
    public void stopServer() {
        // This runs after every test, including the one that already stopped the server to
        // simulate an outage.
        server.stop();
    }

    // On, Pause, resume, Off; the time shown is the elapsed time minus the pause.
    @Test
    public void handTimerCountsTheWorkLessThePauses() throws Exception {
        Labores labores = Flow.service("", R.id.btSanit);
        ActivityController<Control> screen = Robolectric.buildActivity(Control.class,
                Flow.tap(labores, Control.class, R.id.btSanHab, R.id.btSanfIn)).setup();
        Control control = screen.get();
        assertEquals("00:00:01", text(control, R.id.etCTtiempo));
        assertEquals("Habitación", text(control, R.id.etCTlabor));
        click(control, R.id.btnCSendOn);
        assertEquals("T R A B A J A N D O", text(control, R.id.tvCMensajes));
        assertFalse(control.findViewById(R.id.btnCSendOn).isEnabled());
        wait(Duration.ofMinutes(10));
        click(control, R.id.btnCSendPause);
        assertEquals("E N   P A U S A", text(control, R.id.tvCMensajes));
        // While paused, Off is disabled, so the pause has to be resumed before finishing.
        assertFalse(control.findViewById(R.id.btnCSendOff).isEnabled());
        wait(Duration.ofMinutes(2));
        click(control, R.id.btnCSendPause);
        wait(Duration.ofMinutes(5));
        click(control, R.id.btnCSendOff);
        assertEquals("T E R M I N A D O", text(control, R.id.tvCMensajes));
        // Ten minutes worked, two paused and five more worked make 17 minutes elapsed; less the
        // 2-minute pause, that gives 00:15:00.
        assertEquals("00:15:00", text(control, R.id.tvCMensFin));
        assertEquals(View.VISIBLE, control.findViewById(R.id.llCntrSave).getVisibility());
        // Closing the screen ends its stopwatch thread.
        screen.destroy();
        // The 2-second cap on join keeps the test from hanging if the thread never stops, and
        // isAlive then reports the result.
        control.crono.join(2000);
        assertFalse(control.crono.isAlive());
    }

    // Sliding the bar to the end posts the order and closes the screen.
    @Test
    public void savePostsTheOrderToTheServer() throws Exception {
        Control control = finishedWash();
        SeekBar bar = control.findViewById(R.id.skbCtrlGraba);
        // 200 is short of the bar's end, so the save panel stays visible and nothing is sent yet.
        Flow.slide(bar, 200);
        assertEquals(View.VISIBLE, control.findViewById(R.id.llCntrSave).getVisibility());
        Flow.slide(bar, 255);
        // The server's orders are read only once the screen is finishing, which is when the save
        // is expected to be done.
        Flow.waitFor(control::isFinishing);
        JSONObject order = server.orders().get(0);
        assertEquals("CWO", order.getString("franquicia"));
        assertEquals("P-77", order.getString("orden"));
        assertEquals("204", order.getString("suborden"));
        assertEquals("Hotel Sol", order.getString("pseudocliente"));
        assertEquals("LCO3X2-d", order.getString("claveservicio"));
        assertEquals("123456", order.getString("numoper"));
        // The 00:30:00 is the half hour waited between On and Off in finishedWash.
        assertEquals("00:30:00", order.getString("tiempo"));
        // With the server reachable the origin reads On Line; the queued case below stores Off
        // Line instead.
        assertEquals("On Line", order.getString("origen"));
        Flow.next(control, MainActivity.class);
    }

    @Test
    public void saveQueuesTheOrderWhenTheServerIsDown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A line already in the queue file shows that the new order is appended rather than
        // written over it.
        try (OutputStream out = app.openFileOutput("altatosend.txt", Context.MODE_PRIVATE)) {
            out.write("linea anterior".getBytes(StandardCharsets.UTF_8));
        }
        // Stopping the server makes the post fail, which sends the order to the file instead.
        server.stop();
        Control control = finishedWash();
        Flow.slide(control.findViewById(R.id.skbCtrlGraba), 255);
        Flow.waitFor(control::isFinishing);
        String[] lines = read(app.openFileInput("altatosend.txt")).split("\r\n");
        // Lines are split on CRLF: the old line, then one new ';' line of 15 fields, with the
        // origin in the last field.
        assertEquals(2, lines.length);
        assertEquals("linea anterior", lines[0]);
        String[] fields = lines[1].split(";");
        assertEquals(15, fields.length);
        assertEquals("CWO", fields[0]);
        assertEquals("P-77", fields[1]);
        assertEquals("LCO3X2-d", fields[4]);
        assertEquals("00:30:00", fields[8]);
        assertEquals("Off Line", fields[14]);
    }

    // A residence order whose id has fewer than five fields: OK in the receiver dialog sends nothing.
    @Test
    public void residenceOrderWithAShortIdSendsNothing() {
        Labores labores = Flow.service("ORD-9", R.id.btSanit);
        Control control = Robolectric.buildActivity(Control.class,
                Flow.tap(labores, Control.class, R.id.btSanHab, R.id.btSanfIn)).setup().get();
        click(control, R.id.btnCSendOn);
        click(control, R.id.btnCSendOff);
        Flow.slide(control.findViewById(R.id.skbCtrlGraba), 255);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything started by OK run before checking that the server got nothing and
        // the screen stayed open.
        Flow.idle();
        assertTrue(server.orders().isEmpty());
        assertFalse(control.isFinishing());
    }

    /** A wash of 30 minutes timed by hand, reached through LabadoMenu's second finish. */
    private static Control finishedWash() {
        Labores labores = Flow.service("", R.id.btLavad);
        // These four taps, in order, lead through the wash menus to the second finish button, and
        // the returned intent starts Control.
        Intent intent = Flow.tap(labores, Control.class, R.id.btLavColch, R.id.btLavQue, R.id.btLavDos, R.id.btLavfIn2);
        Control control = Robolectric.buildActivity(Control.class, intent).setup().get();
        click(control, R.id.btnCSendOn);
        wait(Duration.ofMinutes(30));
        click(control, R.id.btnCSendOff);
        return control;
    }

    private static void click(Control control, int id) {
        control.findViewById(id).performClick();
    }

    private static void wait(Duration duration) {
        // Advances the main looper's clock by the duration, running every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(Control control, int id) {
        return ((TextView) control.findViewById(id)).getText().toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is copied before it is closed, then decoded as UTF-8.
        in.transferTo(bytes);
        in.close();
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
