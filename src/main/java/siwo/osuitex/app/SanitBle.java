/*
 * Lets the user pick the area a sanitization job covers and then starts BleActivity with the job
 * data. onCreate reads the bundle built by Labores, falling back to placeholder values for missing
 * entries. Each of the four area buttons highlights itself, sets the label text and a service
 * code, and shows the finish panel. The finish button hides the panel again and starts BleActivity
 * with the job values, type "SaS", the label text, a time of 1 and the picked code, so a send
 * needs an area pick first.
 */
package siwo.osuitex.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SanitBle extends Fragment {

    /**
     * Set from the arguments in onCreate; if getArguments() returns null they stay null. trab
     * follows the label text chosen by the area buttons.
     */
    String codfranq,operador,claveu,teluser,hotel,room,pdc,Lati,Longi,tama,trab,teamuser,resid;
    /**
     * Starts at 1 and is also 1 when the argument is missing.
     */
    Integer origen=1;
    ImageButton scol, ssal, stap, saut, ssw, fin, csw;
    TextView labor;
    LinearLayout llsfin;
    View svista;
    /**
     * Holds the picked area code between an area tap and the finish tap.
     */
    String idser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString(key, default) returns the default when the key is missing or maps to
        // null, so null values put by Labores arrive here as the placeholders, for example a null
        // room becomes "101".
        if (getArguments() != null) {
            codfranq = getArguments().getString("franqcode","CWO");
            operador = getArguments().getString("usuario", "Nombre Usuario");
            claveu = getArguments().getString("claveu", "123456");
            teluser = getArguments().getString("telu", "5550000000");
            hotel = getArguments().getString("hotel", "Hotel X");
            room = getArguments().getString("room", "101");
            teamuser = getArguments().getString("teamuser", "1");
            pdc = getArguments().getString("pdc", "DES. COMPLET");
            Lati = getArguments().getString("lat", "0.00");
            Longi = getArguments().getString("lon","0.00");
            origen = getArguments().getInt("origen",1);
            resid = getArguments().getString("resid","");
            // Labores puts idser while it is still null, so this normally falls back to "S" until
            // an area button overwrites it.
            idser = getArguments().getString("idser","S");
        }

        // For origin 3, only the residence id is logged; the user's key and phone are left out.
        if (origen == 3) {
            Log.i("datos", "MenuSanBl" + resid);
        }
        else {
            Log.i("datos", "MenuSanBl" + codfranq + operador + hotel + room + origen + " ID " + idser);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        svista = inflater.inflate(R.layout.fragment_sanit_ble, container, false);
        scol = svista.findViewById(R.id.btSanHab);
        ssal = svista.findViewById(R.id.btSanLov);
        stap = svista.findViewById(R.id.btSanRest);
        saut = svista.findViewById(R.id.btSanAlb);
        labor = svista.findViewById(R.id.tvSatTrabajo);
        llsfin = svista.findViewById(R.id.llSanFin);
        fin = svista.findViewById(R.id.btSanfIn);
        // INVISIBLE keeps the panel's space in the layout but hides it and stops clicks on it
        // until an area is chosen.
        llsfin.setVisibility(View.INVISIBLE);

        scol.setAlpha(0.3f);
        ssal.setAlpha(0.3f);stap.setAlpha(0.3f);
        saut.setAlpha(0.3f);

        // The four area listeners follow one pattern; tapping stap, for example, gives stap full
        // opacity, dims the other three to 0.3, sets the label to "Salon", sets idser to "SSA" and
        // shows the finish panel.
        scol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scol.setAlpha(1f);
                ssal.setAlpha(0.3f);stap.setAlpha(0.3f);
                saut.setAlpha(0.3f);
                trab = "Habitación";
                labor.setText("Habitación");
                idser = "SHA";
                llsfin.setVisibility(View.VISIBLE);
            }
        });

        ssal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scol.setAlpha(0.3f);
                ssal.setAlpha(1f);stap.setAlpha(0.3f);
                saut.setAlpha(0.3f);
                trab = "Lobby";
                labor.setText("Lobby");
                idser = "SLO";
                llsfin.setVisibility(View.VISIBLE);
            }
        });

        stap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scol.setAlpha(0.3f);
                ssal.setAlpha(0.3f);stap.setAlpha(1f);
                saut.setAlpha(0.3f);
                trab = "Salon";
                labor.setText("Salon");
                idser = "SSA";
                llsfin.setVisibility(View.VISIBLE);
            }
        });

        saut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scol.setAlpha(0.3f);
                ssal.setAlpha(0.3f);stap.setAlpha(0.3f);
                saut.setAlpha(1f);
                trab = "Hab. Covid";
                labor.setText("Hab. Covid");
                idser = "SHC";
                llsfin.setVisibility(View.VISIBLE);
            }
        });

        fin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the panel means the next send needs a new area pick, and that pick sets
                // idser again.
                llsfin.setVisibility(View.INVISIBLE);
                Integer tiempo;
                // Always 1 in this menu; no input changes it.
                tiempo = 1;
                Log.i("datos", "enviando: a BT" + tiempo + " ID " + idser);
                // The picked code is kept before idser is reset, and idserv is what goes out as
                // "idser".
                String idserv = idser;
                idser = "L";
                // Enviar servicio sanitizacion a traves de Bluetooth
                Intent sanit = new Intent(getActivity(), BleActivity.class);
                sanit.putExtra("franqcode", codfranq);
                sanit.putExtra("usuario", operador);
                sanit.putExtra("claveu", claveu);
                sanit.putExtra("telu", teluser);
                sanit.putExtra("hotel", hotel);
                sanit.putExtra("room", room);
                sanit.putExtra("tipo", "SaS");
                // The label holds the name of the last area tapped, the same text as trab.
                sanit.putExtra("deta", labor.getText().toString());
                sanit.putExtra("tiempo", tiempo);
                sanit.putExtra("teamuser", teamuser);
                sanit.putExtra("pdc", pdc);
                sanit.putExtra("lat", Lati);
                sanit.putExtra("lon", Longi);
                sanit.putExtra("origen", origen);
                sanit.putExtra("resid", resid);
                sanit.putExtra("idser", idserv);
                // Started from the host activity; this fragment stays in the Labores container
                // underneath.
                startActivity(sanit);
            }
        });
        return svista;
    }
}
