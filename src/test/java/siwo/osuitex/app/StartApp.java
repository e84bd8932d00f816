/*
 * The port argument 0 is passed to OrderServer, and server.url() is what both URL properties get,
 * so the app talks to whatever address the server reports. After setup, show walks the window's
 * view tree depth first. Each visible view is printed with two more spaces of indent per level,
 * with its text and hint when it is a TextView. Hidden views are skipped together with all their
 * children. The server is stopped at the end.
 */
package siwo.osuitex.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import orderserver.OrderServer;

/**
 * The start command (README): runs the order-server stand-in on this machine, points the app's
 * settings at it, launches MainActivity in Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        OrderServer server = new OrderServer(0);
        System.setProperty("osuitex.orders.url", server.url());
        System.setProperty("osuitex.notes.url", server.url());
        System.out.println("Order server at " + server.url());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        show(main.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void show(View view, String indent) {
        // INVISIBLE and GONE views return here, so none of their descendants are printed either.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text is quoted, and the hint is appended only when one is set.
            line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "");
        }
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
