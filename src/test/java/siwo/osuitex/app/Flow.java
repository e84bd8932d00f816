package siwo.osuitex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Steps a user takes through the app, shared by the tests. */
final class Flow {
    private Flow() {
    }

    /** MainActivity with the given fields filled, "Servicios" tapped: the intent for Labores. */
    static Intent fromMain(String hotel, String room, String pdc, String resid) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.etHotel)).setText(hotel);
        ((EditText) main.findViewById(R.id.etRoom)).setText(room);
        ((EditText) main.findViewById(R.id.etPdc)).setText(pdc);
        ((EditText) main.findViewById(R.id.etResid)).setText(resid);
        main.findViewById(R.id.btnLabores).performClick();
        return next(main, Labores.class);
    }

    /** Labores reached from MainActivity, with the service button tapped. */
    static Labores service(String resid, int button) {
        Labores labores = Robolectric.buildActivity(Labores.class, fromMain("Hotel Sol", "204", "P-77", resid)).setup().get();
        labores.findViewById(button).performClick();
        idle();
        return labores;
    }

    /** Taps the views in order on the activity's screen and returns the intent it then starts. */
    static Intent tap(Activity activity, Class<? extends Activity> expected, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            idle();
        }
        return next(activity, expected);
    }

    static Intent next(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A drag of the save bar from the start to the given position. */
    static void slide(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
    }

    /** The user's key and phone from the setup line (raw/iniciales) never reach the log. */
    static void noKeyOrPhoneLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("123456") || item.msg.contains("5550100100"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work such as AsyncTask). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
