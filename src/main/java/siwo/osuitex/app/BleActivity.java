/*
 * Hosts DevicesFragment and passes it the caller's session data. onCreate reads sixteen extras
 * from the launching intent and logs a summary. It copies them under the same keys into a new
 * Bundle that becomes the fragment's arguments, and it adds the fragment only on first creation.
 * The activity listens to back-stack changes, so the toolbar up arrow shows only while the back
 * stack has entries, and pressing it acts as the back key.
 */
package siwo.osuitex.app;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class BleActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener  {

    String teluser,codfranq,claveu,operador,hotel,tipo,deta,room,teamuser;
    Integer tiempo=0,origen=0;
    String pdc,Lati,Longi,resid,idser;
    Bundle bun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.i("datos", "Conectando a BT  :");
        setContentView(R.layout.activity_ble);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Fragment fragment= new DevicesFragment();


        // Without extras the strings stay null, and origen and tiempo keep their 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            codfranq=extras.getString("franqcode");
            operador=extras.getString("usuario");
            claveu=extras.getString("claveu");
            teluser=extras.getString("telu");
            hotel=extras.getString("hotel");
            room=extras.getString("room");
            tipo=extras.getString("tipo");
            deta=extras.getString("deta");
            tiempo=extras.getInt("tiempo");
            teamuser=extras.getString("teamuser");
            pdc=extras.getString("pdc");
            Lati =extras.getString("lat");
            Longi=extras.getString("lon");
            origen=extras.getInt("origen");
            // resid and idser default to an empty string when their keys are missing, while the
            // other strings become null.
            resid=extras.getString("resid","");
            idser=extras.getString("idser","");
        }

        // Only the log line depends on origen: 3 logs resid alone, and any other value logs the
        // franchise, user, hotel and room details.
        if (origen==3) {
            Log.i("datos", "DevScan" + resid);
        }
        else
            {
                Log.i("datos", "DevScan" + codfranq + operador + hotel + room + origen + " ID " + idser + Longi);
            }

      // Rebuilt on every onCreate, so the arguments always mirror the current intent, with missing
      // string extras stored as null and missing integers as 0.
      bun= new Bundle();
      bun.putString("franqcode", codfranq);
      bun.putString("usuario", operador);
      bun.putString("claveu", claveu);
      bun.putString("telu", teluser);
      bun.putString("hotel", hotel);
      bun.putString("room", room);
      bun.putString("tipo", tipo);
      bun.putString("deta", deta);
      bun.putInt("tiempo", tiempo);
      bun.putInt("origen", origen);
      bun.putString("teamuser", teamuser);
      bun.putString("pdc", pdc);
      bun.putString("lat", Lati);
      bun.putString("lon", Longi);
      bun.putString("resid", resid);
      bun.putString("idser", idser);



        fragment.setArguments(bun);//INYECTO DATOS AL  FRAGMENT

        // Registered before the first transaction so later pushes and pops keep the up arrow in
        // step.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // After recreation the fragment manager restores the tagged fragment itself, so only the
        // up-arrow state needs syncing.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment, "devices").commit();
        else
            onBackStackChanged();
    }


    @Override
    public void onBackStackChanged() {
        // Shows the up arrow only when there is an entry to pop, so an empty back stack hides it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up action as handled.
        onBackPressed();
        return true;
    }
}
