/*
 * Fragment that copies its launch arguments into fields in onCreate, logs either the resid value
 * or a summary depending on origen, and inflates a fixed layout without binding any of those
 * fields to views. Fields stay null when no arguments bundle is supplied.
 */
package siwo.osuitex.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class InicioMenu extends Fragment {

    String codfranq, operador, claveu, teluser, hotel, room, teamuser, pdc , resid;Integer pnop,origen,ptmp;
    Float ppre;
    /**
     * Android recreates fragments through this public no-argument constructor, so data must arrive
     * via setArguments rather than constructor parameters.
     */
    public InicioMenu(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Each key falls back to its default when absent; with no bundle at all, every field stays
        // null.
        if (getArguments() != null){
            codfranq = getArguments().getString("franqcode", "CWO");
            operador = getArguments().getString("usuario", "Luis Gomez");
            claveu = getArguments().getString("claveu", "123456");
            teluser = getArguments().getString("telu", "5550100100");
            hotel = getArguments().getString("hotel", "Hotel X");
            room = getArguments().getString("room", "101");
            teamuser = getArguments().getString("teamuser", "1");
            pdc = getArguments().getString("pdc", "DES. COMPLET");
            pnop = getArguments().getInt("pnop", 0);
            ppre = getArguments().getFloat("ppre", 145.00f);
            ptmp = getArguments().getInt("ptmp", 9);
            origen = getArguments().getInt("origen",1);
            resid = getArguments().getString("resid","");

        }

// The null check avoids an unboxing NullPointerException when no arguments were given; origen 3
// logs only resid, any other value logs the concatenated summary.
if(origen != null && origen==3){
    Log.i("datos", "Inicio "+ resid );

}else{
    Log.i("datos", "Inicio "+ codfranq+operador+hotel+room+origen);
}

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View vista = inflater.inflate(R.layout.fragment_inicio_menu, container, false);

        return vista;
    }
}
