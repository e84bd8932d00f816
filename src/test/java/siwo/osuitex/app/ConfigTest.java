/*
 * Robolectric tests for the Config setup screen, which open() always reaches the way a user does,
 * through MainActivity's settings menu. The tests cover the latitude shown under fine versus
 * coarse permission and live updates. They also check that sliding the save bar fully stores the
 * edited line where MainActivity and a reopened Config both read it, and that Config's own menu
 * item closes it back to MainActivity.
 */
package siwo.osuitex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The setup screen.
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void setupShowsTheLineAndPositionAndSavesItWhenSlidToTheEnd() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Seeding a last known GPS fix before opening makes the latitude field start at 19.5.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(19.5, -99.25));
        Config config = open();
        assertEquals(app.getString(R.string.iniconfig), ShadowToast.getTextOfLatestToast());
        assertEquals("Luis Gomez", text(config, R.id.etUserName));
        assertEquals("205.00", text(config, R.id.etSetPreKin));
        assertEquals("19.5", text(config, R.id.etLatitud));
        // A later simulated fix replaces the shown latitude once the looper idles, so the screen
        // keeps taking updates while it is open.
        shadowOf(locations).simulateLocation(at(20.25, -98.5));
        Flow.idle();
        assertEquals("20.25", text(config, R.id.etLatitud));

        ((EditText) config.findViewById(R.id.etUserName)).setText("Ana Ruiz");
        ((EditText) config.findViewById(R.id.etUserTeam)).setText("");
        SeekBar bar = config.findViewById(R.id.skbGraba);
        // As the assertions show, 254 falls short of saving: the screen stays open and the bar
        // snaps back to 0. Only 255 saves and finishes.
        Flow.slide(bar, 254);
        assertFalse(config.isFinishing());
        assertEquals(0, bar.getProgress());
        Flow.slide(bar, 255);
        assertEquals(app.getString(R.string.savesuss), ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
        Flow.next(config, MainActivity.class);
        // The next order takes the saved line, and the setup screen shows it.
        assertEquals("Ana Ruiz", Flow.fromMain("Hotel Sol", "204", "P-77", "").getStringExtra("usuario"));
        // The extra "usuario" above is setup field 2, so this checks that MainActivity picks up
        // the saved line. Reopening the setup then shows the same saved name.
        assertEquals("Ana Ruiz", text(open(), R.id.etUserName));
    }

    // The GPS provider needs the fine permission: with the coarse one alone no position is shown.
    @Test
    public void coarseLocationAloneOpensTheSetupWithoutPosition() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(19.5, -99.25));
        assertEquals("", text(open(), R.id.etLatitud));
    }

    @Test
    public void menuItemClosesTheSetup() {
        Config config = open();
        // Inside Config the settings item finishes the screen rather than opening another one.
        assertTrue(shadowOf(config).clickMenuItem(R.id.action_settings));
        assertTrue(config.isFinishing());
        Flow.next(config, MainActivity.class);
    }

    private static Config open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent MainActivity fired for Config is reused to build it, so Config gets the same
        // extras a real menu tap would give.
        return Robolectric.buildActivity(Config.class, Flow.next(main, Config.class)).setup().get();
    }

    private static Location at(double lat, double lon) {
        // The provider is GPS to match the provider the app reads its last known location from.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static String text(Config config, int id) {
        return ((EditText) config.findViewById(id)).getText().toString();
    }
}
