/*
 * Follows the Bluetooth part end to end under Robolectric. Before each test a fake adapter is
 * enabled with one bonded device. Labores produces the BleActivity intent, the real SerialService
 * is bound by hand so that tapping the device row opens TerminalFragment, and a shadow RFCOMM
 * socket lets a test read what the app writes and feed bytes back. Tests check the command bytes,
 * how received bytes are shown as text or hex, and the save slider posting orders to a local
 * OrderServer for residence, origen 4 and online jobs. They also check BTcontrolActivity's
 * stopwatch thread and the foreground notification with its disconnect action. The device, service
 * and server fields are shared per test, and the server is stopped afterwards.
 */
package siwo.osuitex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import orderserver.OrderServer;

/** The machine list, the terminal, its saves and the background link, each reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /**
     * The address given to getRemoteDevice; it must reappear as the row's second line and as the
     * terminal's "device" argument.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * A full residence id; the posted order shows it split into orden ORD-9, suborden 2 and
     * pseudocliente Cliente Uno.
     */
    private static final String RESID = "ORD-9¡2¡x¡y¡Cliente Uno¡mas";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice device;
    private SerialService service;
    private OrderServer server;

    @Before
    public void machine() {
        // Enabling the adapter and bonding exactly one named device gives the device list a single
        // row.
        BluetoothAdapter a = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(a).setEnabled(true);
        device = a.getRemoteDevice(ADDR);
        shadowOf(a).setBondedDevices(Set.of(device));
        shadowOf(device).setName("Maquina 1");
    }

    @After
    public void stopServer() {
        // Only tests that called startServer have a server to stop.
        if (server != null) server.stop();
    }

    /** Sanitization over Bluetooth (tipo SaS, tiempo 1) up to the machine list. */
    private BleActivity sanitBle(String resid) {
        // Hab with the finish button gives the SHA job, and its intent is fed into a new
        // BleActivity, because Flow.tap only captures the intent.
        Labores l = Flow.service(resid, R.id.btSanitBle);
        return Robolectric.buildActivity(BleActivity.class,
                Flow.tap(l, BleActivity.class, R.id.btSanHab, R.id.btSanfIn)).setup().get();
    }

    /** Binds the real SerialService (the host's part), then taps the machine's row. */
    private TerminalFragment pick(BleActivity ble) {
        // The service is created directly, and its binder is registered for the SerialService
        // component so the app's bindService receives this same instance.
        service = Robolectric.buildService(SerialService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(new Intent(app, SerialService.class)));
        Flow.idle();
        ListView list = ((ListFragment) ble.getSupportFragmentManager().findFragmentByTag("devices")).getListView();
        // Position 0 is the only bonded device; a fresh row view stands in for the tapped one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Flow.idle();
        // The row replaces the list with a fragment tagged "terminal", or this returns null when
        // it did not.
        return (TerminalFragment) ble.getSupportFragmentManager().findFragmentByTag("terminal");
    }

    private static TextView received(Fragment f) {
        return f.requireView().findViewById(R.id.receive_text);
    }

    /** Picks the machine and waits until the RFCOMM link is up; returns the app's socket. */
    private ShadowBluetoothSocket connect(TerminalFragment t) throws Exception {
        // The connection is made off the main thread, so this polls until the terminal prints its
        // connected line.
        Flow.waitFor(() -> received(t).getText().toString().contains("connected\n"));
        // Robolectric hands out one RFCOMM socket per test: this is the one the app connected.
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
    }

    private static String tap(TerminalFragment t, ShadowBluetoothSocket s, int id) throws IOException {
        t.requireView().findViewById(id).performClick();
        Flow.idle();
        // Reads every byte written since the last read, so each tap returns only the bytes of its
        // own command.
        byte[] b = new byte[s.getOutputStreamSink().available()];
        s.getOutputStreamSink().read(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static void feed(ShadowBluetoothSocket s, TerminalFragment t, byte[] b, String shown) throws Exception {
        // Reading happens in the background, so after the bytes are flushed the test waits until
        // the expected text is shown.
        s.getInputStreamFeeder().write(b);
        s.getInputStreamFeeder().flush();
        Flow.waitFor(() -> received(t).getText().toString().contains(shown));
    }

    private void startServer() throws IOException {
        // Each test gets its own server, and both URL properties point the app at it.
        server = new OrderServer(0);
        System.setProperty("osuitex.orders.url", server.url());
        System.setProperty("osuitex.notes.url", server.url());
    }

    private static void runAndSave(TerminalFragment t, ShadowBluetoothSocket s, String on) throws IOException {
        // On must send the expected start command, and Off always sends "-\r\n" before the slider
        // to 255 triggers the save.
        assertEquals(on, tap(t, s, R.id.btnSendOn));
        assertEquals("-\r\n", tap(t, s, R.id.btnSendOff));
        Flow.slide(t.requireView().findViewById(R.id.skbBTCtrlGraba), 255);
        Flow.idle();
    }

    @Test
    public void listsBondedMachineAndRowOpensTerminalWithOrder() {
        BleActivity ble = sanitBle("");
        ListFragment devices = (ListFragment) ble.getSupportFragmentManager().findFragmentByTag("devices");
        assertTrue(devices instanceof DevicesFragment);
        ListView list = devices.getListView();
        // One bonded device gives exactly one row, with the name on the first line and the address
        // on the second.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Maquina 1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(ADDR, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        TerminalFragment t = pick(ble);
        assertNotNull("no terminal", t);
        // Tapping the row replaced the device list, so it is no longer added.
        assertFalse(devices.isAdded());
        Bundle args = t.getArguments();
        assertEquals(ADDR, args.getString("device"));
        assertEquals("SaS", args.getString("tipo"));
        assertEquals(1, args.getInt("tiempo"));
        // The order's fields (SHA from Hab, the hotel and origen from the start screen) arrive as
        // fragment arguments.
        assertEquals("SHA", args.getString("idser"));
        assertEquals("Hotel Sol", args.getString("hotel"));
        assertEquals("CWO", args.getString("franqcode"));
        assertEquals(1, args.getInt("origen"));
        Flow.noKeyOrPhoneLogged();
    }

    @Test
    public void commandsGoToMachineAndItsBytesAreShown() throws Exception {
        BleActivity ble = sanitBle("");
        TerminalFragment t = pick(ble);
        ShadowBluetoothSocket s = connect(t);
        assertEquals("+\r\n", tap(t, s, R.id.btnSendOn));
        // The terminal echoes the sent command right after the connected line, shown with a plain
        // newline.
        assertTrue(received(t).getText().toString().endsWith("connected\n+\n"));
        // Pause toggles: the first tap sends "=", the second "*".
        assertEquals("=\r\n", tap(t, s, R.id.btnSendPause));
        assertEquals("*\r\n", tap(t, s, R.id.btnSendPause));
        assertEquals("-\r\n", tap(t, s, R.id.btnSendOff));

        // An incoming CR LF is shown as a single newline.
        feed(s, t, "T=5\r\n".getBytes(StandardCharsets.US_ASCII), "T=5\n");
        // A lone CR is shown as ^M until the LF arrives; the pair then becomes one newline, and
        // the check on the next line confirms no ^M is left.
        feed(s, t, "fin\r".getBytes(StandardCharsets.US_ASCII), "fin^M");
        feed(s, t, "\n".getBytes(StandardCharsets.US_ASCII), "fin\n");
        assertFalse(received(t).getText().toString().contains("^M"));

        assertTrue(shadowOf(ble).clickMenuItem(R.id.hex));
        // In hex mode each byte becomes two uppercase digits and a space, ending the line: 0x41,
        // 0x0A, 0xFF give "41 0A FF \n".
        feed(s, t, new byte[]{0x41, 0x0A, (byte) 0xFF}, "41 0A FF \n");
        assertTrue(shadowOf(ble).clickMenuItem(R.id.clear));
        assertEquals("", received(t).getText().toString());

        // Hex is turned off again, and newline item 2 is picked, after which On sends LF only,
        // "+\n", instead of CR LF.
        assertTrue(shadowOf(ble).clickMenuItem(R.id.hex));
        assertTrue(shadowOf(ble).clickMenuItem(R.id.newline));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("+\n", tap(t, s, R.id.btnSendOn));
    }

    @Test
    public void residentialOrderAsksWhoReceivesPostsAndUpdatesNote() throws Exception {
        startServer();
        BleActivity ble = sanitBle(RESID);
        TerminalFragment t = pick(ble);
        // With tiempo 1 the On command is "+\r\n"; compare the online disinfection job below,
        // where tiempo 1800 sends "1800;\r\n".
        runAndSave(t, connect(t), "+\r\n");

        // A residence save opens a dialog that asks who receives the job, in etRecibe.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no receiver dialog", d != null && d.isShowing());
        ((EditText) d.findViewById(R.id.etRecibe)).setText("Ana Ruiz");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The post is asynchronous, so the test waits for one order that carries a receive date
        // and for the activity to finish.
        Flow.waitFor(() -> server.orders().size() == 1 && server.orders().get(0).has("fecharecibe") && ble.isFinishing());

        JSONObject o = server.orders().get(0);
        assertEquals("CWO", o.getString("franquicia"));
        assertEquals("ORD-9", o.getString("orden"));
        assertEquals("2", o.getString("suborden"));
        assertEquals("Cliente Uno", o.getString("pseudocliente"));
        // A residence order (origen 3) is posted with origen "Residencial", and the idser becomes
        // claveservicio.
        assertEquals("Residencial", o.getString("origen"));
        assertEquals("SHA", o.getString("claveservicio"));
        assertEquals("Ana Ruiz", o.getString("recibe"));
        assertFalse(o.getString("fecharecibe").isEmpty());
    }

    @Test
    public void residentialOrderWithAShortIdSendsNothing() throws Exception {
        startServer();
        // "ORD-9" lacks the fields a full id carries, and confirming the dialog posts nothing and
        // leaves the screen open.
        BleActivity ble = sanitBle("ORD-9");
        TerminalFragment t = pick(ble);
        runAndSave(t, connect(t), "+\r\n");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle();
        assertTrue(server.orders().isEmpty());
        assertFalse(ble.isFinishing());
    }

    // Origen 4 takes the receiver in the terminal's own panel; the save then posts the order.
    @Test
    public void origen4PostsWithTheReceiverFromThePanel() throws Exception {
        startServer();
        Intent i = Flow.tap(Flow.service(RESID, R.id.btSanitBle), BleActivity.class, R.id.btSanHab, R.id.btSanfIn);
        // The intent's origen is overwritten with 4 before BleActivity is created.
        BleActivity ble = Robolectric.buildActivity(BleActivity.class, i.putExtra("origen", 4)).setup().get();
        TerminalFragment t = pick(ble);
        ShadowBluetoothSocket s = connect(t);
        assertEquals("+\r\n", tap(t, s, R.id.btnSendOn));
        assertEquals("-\r\n", tap(t, s, R.id.btnSendOff));
        ((EditText) t.requireView().findViewById(R.id.txtRecibe)).setText("Ana Ruiz");
        t.requireView().findViewById(R.id.btnRecibeOk).performClick();
        Flow.slide(t.requireView().findViewById(R.id.skbBTCtrlGraba), 255);
        Flow.waitFor(() -> server.orders().size() == 1 && ble.isFinishing());
        JSONObject o = server.orders().get(0);
        assertEquals("ORD-9", o.getString("orden"));
        assertEquals("Cliente Uno", o.getString("pseudocliente"));
        assertEquals("Ana Ruiz", o.getString("recibe"));
        // Even with origen 4, the posted order is marked "Residencial".
        assertEquals("Residencial", o.getString("origen"));
    }

    // BTcontrolActivity, the terminal's twin: a residence save posts only with a full id, and
    // closing the screen ends its stopwatch thread.
    @Test
    public void btControlResidentialSavePostsAndClosingEndsTheStopwatch() throws Exception {
        startServer();
        // The short id runs first and posts nothing, so the full id's order is the only one on the
        // server.
        for (String resid : new String[]{"ORD-9", RESID}) {
            Intent i = Flow.tap(Flow.service(resid, R.id.btSanitBle), BleActivity.class, R.id.btSanHab, R.id.btSanfIn);
            ActivityController<BTcontrolActivity> screen = Robolectric.buildActivity(BTcontrolActivity.class,
                    i.setClass(app, BTcontrolActivity.class)).setup();
            BTcontrolActivity c = screen.get();
            c.findViewById(R.id.btnSendOn).performClick();
            c.findViewById(R.id.btnSendOff).performClick();
            Flow.slide(c.findViewById(R.id.skbBTCtrlGraba), 255);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.etRecibe)).setText("Ana Ruiz");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Flow.idle();
            if (resid.equals(RESID))
                Flow.waitFor(() -> server.orders().size() == 1 && c.isFinishing());
            // Only the full id's save finishes the screen.
            assertEquals(resid.equals(RESID), c.isFinishing());
            screen.destroy();
            // After destroy, the stopwatch thread must end within the 2-second join.
            c.crono.join(2000);
            assertFalse(c.crono.isAlive());
        }
        // Index 0 is the full id's order, because the first pass added none.
        assertEquals("Residencial", server.orders().get(0).getString("origen"));
        assertEquals("Ana Ruiz", server.orders().get(0).getString("recibe"));
    }

    @Test
    public void onlineOrderIsPostedWithMachineName() throws Exception {
        startServer();
        Labores l = Flow.service("", R.id.btDesinf);
        Intent i = Flow.tap(l, BleActivity.class, R.id.btColch, R.id.btDesQue, R.id.btDesDos, R.id.btDesfIn);
        BleActivity ble = Robolectric.buildActivity(BleActivity.class, i).setup().get();
        TerminalFragment t = pick(ble);
        // DCO3X2 has tiempo 1800, so On sends "1800;\r\n".
        runAndSave(t, connect(t), "1800;\r\n");

        Flow.waitFor(() -> server.orders().size() == 1 && ble.isFinishing());
        JSONObject o = server.orders().get(0);
        // Origen 1 is posted as "On Line", with the bonded device's name as idmaquina and the PDC
        // and room as orden and suborden.
        assertEquals("On Line", o.getString("origen"));
        assertEquals("Maquina 1", o.getString("idmaquina"));
        assertEquals("DCO3X2", o.getString("claveservicio"));
        assertEquals("P-77", o.getString("orden"));
        assertEquals("204", o.getString("suborden"));
    }

    @Test
    public void foregroundWhileConnectedAndDisconnectActionEndsLink() throws Exception {
        BleActivity ble = sanitBle("");
        TerminalFragment t = pick(ble);
        connect(t);

        // While connected, the service runs in the foreground with a notification on the app's
        // channel, which must exist.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("not in the foreground", n);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("siwo.osuitex.app.Channel", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("siwo.osuitex.app.Channel"));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The first action ends the link: the terminal shows the connection as lost and the
        // foreground state is dropped.
        n.actions[0].actionIntent.send();
        Flow.waitFor(() -> received(t).getText().toString().contains("connection lost"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
