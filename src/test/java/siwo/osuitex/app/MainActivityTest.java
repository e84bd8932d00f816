/*
 * Checks MainActivity under Robolectric through the Flow helpers, which fill the hotel, room, PDC
 * and residence fields and tap the services button. The tests cover the extras put on the Labores
 * intent, a non-empty residence id that switches origen to 3 and adds the last known GPS fix, the
 * location permission request and the settings menu, and the ping result that picks origen 1 or 2.
 * The ping command comes from a system property, so the ping test must restore it for the tests
 * that follow.
 */
package siwo.osuitex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The property holds the command AnalisaRedes runs. The test below overwrites it and restores
     * the saved value in its finally block.
     */
    private static final String PING = "osuitex.ping.command";

    // The order typed at the start and the setup line travel on to Labores.
    @Test
    public void startOpensLaboresWithTheOrderAndTheSetupLine() {
        // With an empty residence field and a working ping, the order is On Line, so origen is 1.
        Bundle extras = Flow.fromMain("Hotel Sol", "204", "P-77", "").getExtras();
        assertEquals("CWO", extras.getString("franqcode"));
        assertEquals("Luis Gomez", extras.getString("usuario"));
        assertEquals("123456", extras.getString("claveu"));
        assertEquals("5550100100", extras.getString("telu"));
        assertEquals("1", extras.getString("teamuser"));
        assertEquals("Hotel Sol", extras.getString("hotel"));
        assertEquals("204", extras.getString("room"));
        assertEquals("P-77", extras.getString("pdc"));
        assertEquals(1, extras.getInt("origen"));
        // In this test no position was set and the order is not a residence one, and no lat extra
        // arrives.
        assertNull(extras.getString("lat"));
    }

    @Test
    public void residenceOrderIsOrigen3AndCarriesTheKnownPosition() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a last known GPS fix are set before Flow.fromMain creates the
        // activity, so they are already present while the flow runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.5);
        here.setLongitude(-99.25);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Only the residence field is filled, and the whole string is passed on unchanged.
        Bundle extras = Flow.fromMain("", "", "", "ORD-9¡2¡a¡b¡Cliente Uno¡mas").getExtras();
        assertEquals(3, extras.getInt("origen"));
        assertEquals("ORD-9¡2¡a¡b¡Cliente Uno¡mas", extras.getString("resid"));
        // The coordinates travel as strings: 19.5 becomes "19.5" and -99.25 becomes "-99.25".
        assertEquals("19.5", extras.getString("lat"));
        assertEquals("-99.25", extras.getString("lon"));
    }

    @Test
    public void asksForTheLocationAndOpensTheSetupFromTheMenu() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // setupActivity alone triggers the request, with no tap needed.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Flow.next(main, Config.class);
    }

    // The ping decides On Line (1) or Off Line (2).
    @Test
    public void networkCheckPingsThisMachineAndFailsWhenTheCommandFails() {
        String ping = System.getProperty(PING);
        // The default command succeeds on the host running the tests.
        assertTrue(new AnalisaRedes().isHayred());
        try {
            // The Unix command false exits with a failure status, so isHayred turns false and the
            // order becomes Off Line (origen 2).
            System.setProperty(PING, "false");
            assertFalse(new AnalisaRedes().isHayred());
            assertEquals(2, Flow.fromMain("Hotel Sol", "204", "P-77", "").getIntExtra("origen", 0));
            // A command that cannot be launched also gives false rather than an exception.
            System.setProperty(PING, "/no/such/ping");
            assertFalse(new AnalisaRedes().isHayred());
        } finally {
            System.setProperty(PING, ping);
        }
    }
}
