/*
 * Drives Labores and its menu fragments, all shown in the container flContLabores. Each service
 * button swaps in its own menu, and the back key unwinds those menus to InicioMenu. A recreated
 * Labores keeps a single fragment, and the screens open even without extras or fragment arguments.
 * The disinfection, wash and sanitization menus build the job code (idser), time (tiempo), type
 * (tipo) and detail (deta) from the buttons tapped in order, then start BleActivity for a machine
 * job or Control for a hand job. Within one group a later tap replaces an earlier one, and the
 * finish button turns the current choice into the intent.
 */
package siwo.osuitex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    // The start menu, then each service button shows its menu.
    @Test
    public void serviceButtonsShowTheirMenus() {
        Labores labores = Flow.service("", R.id.btSanit);
        assertEquals(SanitMenu.class, shown(labores).getClass());
        // The chosen service button is shown at full opacity and the others are dimmed to 0.3.
        assertEquals(1f, labores.findViewById(R.id.btSanit).getAlpha(), 0);
        assertEquals(0.3f, labores.findViewById(R.id.btDesinf).getAlpha(), 0);
        int[] buttons = {R.id.btDesinf, R.id.btLavad, R.id.btSanitBle};
        Class<?>[] menus = {DesinfecMenu.class, LabadoMenu.class, SanitBle.class};
        for (int i = 0; i < buttons.length; i++) {
            labores.findViewById(buttons[i]).performClick();
            Flow.idle();
            assertEquals(menus[i], shown(labores).getClass());
        }
        // buttons.length + 1 back presses remove the three menus opened by the loop and the
        // SanitMenu opened by Flow.service, which leaves the start menu.
        for (int i = 0; i <= buttons.length; i++) {
            labores.onBackPressed();
            Flow.idle();
        }
        assertEquals(InicioMenu.class, shown(labores).getClass());
        // Nothing logged during this walk may contain the user's key or phone.
        Flow.noKeyOrPhoneLogged();
    }

    // The service screen after a rotation shows one menu, and the screens open without extras or arguments.
    @Test
    public void recreatedServiceScreenKeepsOneMenuAndScreensOpenWithoutExtras() {
        ActivityController<Labores> controller = Robolectric.buildActivity(Labores.class,
                Flow.fromMain("Hotel Sol", "204", "P-77", "")).setup().recreate();
        // After recreate, exactly one fragment is present: the restored menu, with no second copy
        // added on top.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // Labores without any extras must still set up.
        Labores bare = Robolectric.buildActivity(Labores.class).setup().get();
        // LabadoMenu is attached without the arguments Labores normally gives it, and it must
        // still start.
        bare.getSupportFragmentManager().beginTransaction().replace(R.id.flContLabores, new LabadoMenu()).commitNow();
        // BleActivity is also built without extras.
        Robolectric.buildActivity(BleActivity.class).setup();
    }

    // Category, size and sides give the job code and the time.
    @Test
    public void disinfectionSendsCodeAndTimeToTheMachine() {
        Labores labores = Flow.service("", R.id.btDesinf);
        Bundle extras = Flow.tap(labores, BleActivity.class, R.id.btColch, R.id.btDesQue, R.id.btDesDos, R.id.btDesfIn).getExtras();
        // Colchon, QUEEN and two sides give DCO3X2, and tiempo 900 * 2 = 1800.
        assertEquals("DCO3X2", extras.getString("idser"));
        assertEquals(900 * 2, extras.getInt("tiempo"));
        assertEquals("Des", extras.getString("tipo"));
        assertEquals("Colchon QUEEN", extras.getString("deta"));
        assertEquals("Hotel Sol", extras.getString("hotel"));
        assertEquals("CWO", extras.getString("franqcode"));
        assertEquals(1, extras.getInt("origen"));
        // A later size or side replaces the earlier one; ESP has no sides, so it drops them.
        extras = Flow.tap(labores, BleActivity.class, R.id.btColch, R.id.btDesIn, R.id.btDesKin, R.id.btDesDos, R.id.btDesUno, R.id.btDesfIn).getExtras();
        // KIN replaces IN and UNO replaces DOS, so the code ends in 4X1 and tiempo is 1080.
        assertEquals("DCO4X1", extras.getString("idser"));
        assertEquals(1080, extras.getInt("tiempo"));
        extras = Flow.tap(labores, BleActivity.class, R.id.btColch, R.id.btDesQue, R.id.btDesDos, R.id.btDesEsp, R.id.btDesfIn).getExtras();
        // ESP yields DCO5 with no side suffix and a tiempo of 1.
        assertEquals("DCO5", extras.getString("idser"));
        assertEquals(1, extras.getInt("tiempo"));
        for (int id : new int[]{R.id.btColch, R.id.btDesMat, R.id.btColch})
            labores.findViewById(id).performClick();
        // The same rule holds here: tapping Colchon again after a size leaves the sides panel
        // hidden.
        assertEquals(View.INVISIBLE, labores.findViewById(R.id.llDesLados).getVisibility());
    }

    // The first finish goes to the machine, the second to the hand timer with "-d".
    @Test
    public void washGoesToTheMachineOrToTheHandTimer() {
        Labores labores = Flow.service("", R.id.btLavad);
        // Colchon, MAT and one side give LCO2X1, and the time is 12 minutes, i.e. 720 seconds.
        Bundle machine = Flow.tap(labores, BleActivity.class, R.id.btLavColch, R.id.btLavMat, R.id.btLavUno, R.id.btLavfIn).getExtras();
        assertEquals("LCO2X1", machine.getString("idser"));
        assertEquals(12 * 60, machine.getInt("tiempo"));
        assertEquals("Lav", machine.getString("tipo"));
        // Tapete with the second finish button starts Control instead, with "-d" appended to the
        // code and a tiempo of 1.
        Bundle hand = Flow.tap(labores, Control.class, R.id.btLavTape, R.id.btLavfIn2).getExtras();
        assertEquals("LTA-d", hand.getString("idser"));
        assertEquals(1, hand.getInt("tiempo"));
        assertEquals("Tapete", hand.getString("deta"));
        // KIN replaces IN and UNO replaces DOS, giving LCO4X1 and 18 minutes (1080 s).
        machine = Flow.tap(labores, BleActivity.class, R.id.btLavColch, R.id.btLavIn, R.id.btLavKin, R.id.btLavDos, R.id.btLavUno, R.id.btLavfIn).getExtras();
        assertEquals("LCO4X1", machine.getString("idser"));
        assertEquals(18 * 60, machine.getInt("tiempo"));
        // ESP drops the chosen sides, giving LCO5 with a tiempo of 1.
        machine = Flow.tap(labores, BleActivity.class, R.id.btLavColch, R.id.btLavQue, R.id.btLavDos, R.id.btLavEsp, R.id.btLavfIn).getExtras();
        assertEquals("LCO5", machine.getString("idser"));
        assertEquals(1, machine.getInt("tiempo"));
        // Tapping Colchon again after a size hides the sides until a size is picked anew.
        for (int id : new int[]{R.id.btLavColch, R.id.btLavMat, R.id.btLavColch})
            labores.findViewById(id).performClick();
        assertEquals(View.INVISIBLE, labores.findViewById(R.id.llLavLados).getVisibility());
    }

    @Test
    public void sanitizationByHandGoesToTheHandTimer() {
        Labores labores = Flow.service("", R.id.btSanit);
        // Lobby by hand gives SLO with a tiempo of 1, and the PDC typed in MainActivity reaches
        // Control.
        Bundle extras = Flow.tap(labores, Control.class, R.id.btSanLov, R.id.btSanfIn).getExtras();
        assertEquals("San", extras.getString("tipo"));
        assertEquals("SLO", extras.getString("idser"));
        assertEquals("Lobby", extras.getString("deta"));
        assertEquals(1, extras.getInt("tiempo"));
        assertEquals("P-77", extras.getString("pdc"));
    }

    @Test
    public void sanitizationOverBluetoothGoesToTheMachine() {
        Labores labores = Flow.service("", R.id.btSanitBle);
        // The Bluetooth sanitization menu reuses the btSanfIn finish id but sends type SaS to
        // BleActivity.
        Intent intent = Flow.tap(labores, BleActivity.class, R.id.btSanAlb, R.id.btSanfIn);
        assertEquals("SaS", intent.getStringExtra("tipo"));
        assertEquals("SHC", intent.getStringExtra("idser"));
        assertEquals(1, intent.getIntExtra("tiempo", 0));
    }

    /**
     * Returns whichever fragment currently fills the container, or null when none does.
     */
    private static Fragment shown(Labores labores) {
        return labores.getSupportFragmentManager().findFragmentById(R.id.flContLabores);
    }
}
