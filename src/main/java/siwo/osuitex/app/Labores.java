/*
 * Shows the job's hotel and room and lets the user pick a service, loading one menu fragment at a
 * time into the flContLabores container. onCreate copies the job values from the launching intent
 * into fields and into one argument bundle, then adds a start menu. Each of the four image buttons
 * replaces the shown menu with a service menu that gets that same bundle. The tapped button is
 * drawn at full opacity and the other three at 0.3. onCreate must run before any click, because
 * onClick hands out the bundle it builds.
 */
package siwo.osuitex.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Labores extends AppCompatActivity implements View.OnClickListener {
    /**
     * Both initializers run when the activity object is built; onClick does not use this first
     * transaction but starts a new one on each click, since a committed transaction cannot be
     * committed again.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    /**
     * Copied from the intent extras; with no extras they stay null and go into the bundle as null.
     */
    String codfranq,operador,claveu,teluser,hotel,room,teamuser,pdc,Lati,Longi,resid;
    /**
     * Stays 0 without extras, and Bundle.getInt also gives 0 when "origen" is absent.
     */
    Integer origen = 0;
    ImageButton des, lav, sat, satble;
    TextView deta;
    /**
     * The bundle stores the value this field has when onCreate builds it, before any click; the
     * assignments in onClick change only this field, not what the menus receive.
     */
    String idser;
    /**
     * Built once in onCreate and shared by every menu fragment that onClick creates.
     */
    Bundle bun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labores);
        Fragment MenuLab = new InicioMenu();
        des = findViewById(R.id.btDesinf);
        lav = findViewById(R.id.btLavad);
        sat = findViewById(R.id.btSanit);
        satble = findViewById(R.id.btSanitBle);
        deta = findViewById(R.id.tvLaborDeta);

        des.setOnClickListener(this);
        lav.setOnClickListener(this);
        sat.setOnClickListener(this);
        satble.setOnClickListener(this);
        // All four start dimmed, so no service looks selected until one is tapped.
        des.setAlpha(0.3f);lav.setAlpha(0.3f);
        sat.setAlpha(0.3f);satble.setAlpha(0.3f);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            codfranq = extra.getString("franqcode");
            operador = extra.getString("usuario");
            claveu = extra.getString("claveu");
            teluser = extra.getString("telu");
            hotel = extra.getString("hotel");
            room = extra.getString("room");
            origen = extra.getInt("origen");
            teamuser = extra.getString("teamuser");
            pdc = extra.getString("pdc");
            Lati = extra.getString("lat");
            Longi = extra.getString("lon");
            resid = extra.getString("resid");

            // Origin 3 carries a residence id and coordinates instead of hotel data, so only those
            // are logged; the user's key and phone are left out.
            if (origen == 3) {
                Log.i("datos","Labores asignadas :" +resid + Lati + Longi);
            }
            else {
                Log.i("datos","Labores asignadas :" + codfranq + " " + operador + " " + hotel + " " + "cuarto " + room + " " + "origen " + origen + " orden " + pdc + " " + "team " + teamuser + Longi);
            }
        }
        // String concatenation turns null fields into the text "null", so a launch without extras
        // shows "null null".
        deta.setText(hotel + " " + room );
        // Llevar datos a menu principal para despues enviar datos a control

        bun = new Bundle();
        bun.putString("franqcode", codfranq);bun.putString("usuario", operador);bun.putString("claveu",claveu);
        bun.putString("telu", teluser);bun.putString("hotel", hotel);bun.putString("room", room);
        bun.putInt("origen", origen);bun.putString("teamuser", teamuser);bun.putString("pdc", pdc);
        bun.putString("lat",Lati);bun.putString("lon",Longi);
        bun.putString("resid",resid);
        bun.putString("idser", idser);
        MenuLab.setArguments(bun);
        // The start menu is not put on the back stack, so pressing back from a service menu
        // returns to it. After recreation the fragment manager restores the shown menu.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.flContLabores, MenuLab).commit();
    }

    @Override
    public void onClick(View view) {
        transaction = getSupportFragmentManager().beginTransaction();
        // Every case creates a new menu, gives it the shared bundle, replaces the container
        // content and adds the change to the back stack, so back returns to the previous menu.
        switch (view.getId()) {
            case R.id.btDesinf: {
                Fragment MenuLab = new DesinfecMenu();
                MenuLab.setArguments(bun);
                transaction.replace(R.id.flContLabores, MenuLab);
                transaction.addToBackStack(null);
                // Only the tapped button is at full opacity, which marks the chosen service.
                des.setAlpha(1f);lav.setAlpha(0.3f);
                sat.setAlpha(0.3f);satble.setAlpha(0.3f);
                idser = "D";
                break;
            }
            case R.id.btLavad: {
                Fragment MenuLab = new LabadoMenu();
                MenuLab.setArguments(bun);
                transaction.replace(R.id.flContLabores, MenuLab);
                transaction.addToBackStack(null);
                des.setAlpha(0.3f);lav.setAlpha(1f);
                sat.setAlpha(0.3f);satble.setAlpha(0.3f);
                idser = "L";
                break;
            }
            case R.id.btSanit: {
                Fragment MenuLab = new SanitMenu();
                MenuLab.setArguments(bun);
                transaction.replace(R.id.flContLabores, MenuLab);
                transaction.addToBackStack(null);
                des.setAlpha(0.3f);lav.setAlpha(0.3f);
                sat.setAlpha(1f); satble.setAlpha(0.3f);
                idser = "S";
                break;
            }
            case R.id.btSanitBle: {
                Fragment MenuLab = new SanitBle();
                MenuLab.setArguments(bun);
                transaction.replace(R.id.flContLabores, MenuLab);
                transaction.addToBackStack(null);
                des.setAlpha(0.3f);lav.setAlpha(0.3f);
                sat.setAlpha(0.3f); satble.setAlpha(1f);
                // Both sanitization buttons set "S", so idser alone does not tell them apart; the
                // fragment class does.
                idser = "S";
                break;
            }
        }
        // Committed after the switch; a view id that matches no case commits an empty transaction.
        transaction.commit();
    }
}
