/*
 * Lets the user pick the area a sanitization job covers and then opens the Control activity with
 * the job data. onCreate reads the argument bundle that Labores shares with every service menu and
 * fills in placeholder values for missing entries. Each of the four area buttons highlights
 * itself, sets the label and a service code, and reveals the finish panel. The finish button hides
 * the panel and starts Control with the job values, type "San", the label text, a time of 1 and
 * the picked code. A send can only happen after an area pick, since the panel starts hidden.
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

public class SanitMenu extends Fragment {

    /**
     * Set from the arguments in onCreate and left null when getArguments() returns null; trab
     * mirrors the label text chosen by the area buttons.
     */
    String codfranq,operador,claveu,teluser,hotel,room,pdc,Lati,Longi,tama,trab,teamuser,resid;
    /**
     * Defaults to 1 here and when the argument is missing.
     */
    Integer origen=1;
    ImageButton scol, ssal, stap, saut, ssw, fin, csw;
    TextView labor;
    LinearLayout llsMenu, llsfin, llsSw;
    View svista;
    /**
     * Holds the code of the picked area until the finish tap sends it.
     */
    String idser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getString(key, default) also returns the default when the key maps to null, so null
        // values from Labores become placeholders here, for example a null hotel becomes "Hotel
        // X".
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
            // Labores puts idser before any service is chosen, so this usually falls back to "S"
            // until an area button replaces it.
            idser = getArguments().getString("idser","S");
        }

        // Origin 3 identifies the job by residence id, so only that is logged. The user's key and
        // phone are left out.
        if (origen == 3) {
            Log.i("datos", "Sanitización en " + resid );
        }
        else {
            Log.i("datos", "Sanitización en " + codfranq + operador + hotel + room + origen + " ID " + idser);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view to the container.
        svista = inflater.inflate(R.layout.fragment_sanit_menu, container, false);
        scol = svista.findViewById(R.id.btSanHab);
        ssal = svista.findViewById(R.id.btSanLov);
        stap = svista.findViewById(R.id.btSanRest);
        saut = svista.findViewById(R.id.btSanAlb);
        labor = svista.findViewById(R.id.tvSatTrabajo);
        llsfin = svista.findViewById(R.id.llSanFin);
        fin = svista.findViewById(R.id.btSanfIn);
        // INVISIBLE keeps the layout space but hides the finish panel and blocks its clicks until
        // an area is picked.
        llsfin.setVisibility(View.INVISIBLE);

        // No area looks selected at first; each area listener below raises its own button to full
        // opacity.
        scol.setAlpha(0.3f);
        ssal.setAlpha(0.3f);stap.setAlpha(0.3f);
        saut.setAlpha(0.3f);

        // All four area listeners share one pattern; tapping saut, for example, dims the other
        // three to 0.3, sets the label to "Hab. Covid", sets idser to "SHC" and shows the finish
        // panel.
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
                // Hiding the panel forces a fresh area pick, which sets idser again, before
                // another send.
                llsfin.setVisibility(View.INVISIBLE);
                Integer tiempo;
                // Always 1 in this menu; nothing the user picks changes it.
                tiempo = 1;
                Log.i("datos", "enviando: a BT" + tiempo + " ID " + idser);
                // The picked code is copied before idser is reset, and this copy is what goes out
                // as "idser".
                String idserv = idser;
                idser = "L";

                Intent serialIntent = new Intent(getActivity(), Control.class);
                Log.i("datos", "Entrando a Control");
                serialIntent.putExtra("franqcode", codfranq);
                serialIntent.putExtra("usuario", operador);
                serialIntent.putExtra("claveu", claveu);
                serialIntent.putExtra("telu", teluser);
                serialIntent.putExtra("hotel", hotel);
                serialIntent.putExtra("room", room);
                // "San" marks this send as the one from this menu; SanitBle sends "SaS" to
                // BleActivity instead.
                serialIntent.putExtra("tipo", "San");
                // The label text is the name of the last area tapped, matching trab.
                serialIntent.putExtra("deta", labor.getText().toString());
                serialIntent.putExtra("tiempo", tiempo);
                serialIntent.putExtra("teamuser", teamuser);
                serialIntent.putExtra("pdc", pdc);
                serialIntent.putExtra("lat", Lati);
                serialIntent.putExtra("lon", Longi);
                serialIntent.putExtra("origen", origen);
                serialIntent.putExtra("resid", resid);
                serialIntent.putExtra("idser", idserv);
                // Started from the host activity; this fragment stays in the Labores container
                // underneath.
                startActivity(serialIntent);
            }
        });
        return svista;
    }
}
