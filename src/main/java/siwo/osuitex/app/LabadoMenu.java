/*
 * Builds a washing job from a short series of taps and hands it to one of two activities. It reads
 * the session data from the fragment arguments, then wires a type row, a size row, a sides row and
 * two finish buttons. All listeners share the selection fields trab, tama, tempo, lados and idser.
 * The expected order is type, then size, then sides for mattress sizes, then a finish button. The
 * finish step multiplies the time by the number of sides, passes the session values through as
 * intent extras and starts either BleActivity or Control.
 */
package siwo.osuitex.app;

import static android.graphics.Color.GRAY;
import static android.graphics.Color.TRANSPARENT;
import static android.graphics.Color.YELLOW;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The fragment keeps no state outside its fields, so the current selection lives only as long as
 * this instance and its listeners.
 */
public class LabadoMenu extends Fragment {
    //Objetos que representan a los botones del menu
    ImageButton lcol, lsal, ltap, laut, lsill;
    /**
     * ltm1 to ltm5 are the five size buttons; their labels are rewritten by each type button, and
     * their text becomes tama when pressed. lla1 and lla2 choose one or two sides.
     */
    Button ltm1, ltm2, ltm3, ltm4, ltm5, lla1;
    Button lla2;
    TextView labor;

    //Objetos que representan los componentes grupalres del menu
    LinearLayout lllatam, lllavla, lllavmenu, llLavFin;

    //Objetos que representan los controles de desicion
    ImageButton fin, fin2;

    //Variable que indica el tiempo a contar
    Integer tempo,lados,origen=1;
    //Variable que indica el tipo de trabajo a realizar
    String trab,tama;
    //Vista del fragmento
    View lvista;
    /**
     * idser starts as the argument value, becomes a three-letter type prefix on a type press,
     * gains a size digit and an X1/X2 sides suffix, and is reset to "L" after a job is sent.
     */
    String idser, operador,resid,codfranq,claveu,teluser,hotel,room,pdc,teamuser, Lati,Longi;

    public LabadoMenu() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every string field here stays null and origen keeps its field default
        // of 1; only the defaults below apply when arguments exist but lack a key.
        if (getArguments() != null) {
            codfranq = getArguments().getString("franqcode", "CWO");
            operador = getArguments().getString("usuario", "Usuario Demo");
            claveu=getArguments().getString("claveu", "123456");
            teluser=getArguments().getString("telu", "5550000000");
            hotel= getArguments().getString("hotel", "Hotel X");
            room= getArguments().getString("room", "101");
            teamuser= getArguments().getString( "teamuser", "1");
            pdc= getArguments().getString("pdc","DES. COMPLET");
            Lati=getArguments().getString("lat","0.00");
            Longi=getArguments().getString("lon","0.00");
            // origen is read as an int, unlike the other values, and is later passed on unchanged
            // as an int extra.
            origen = getArguments().getInt("origen",1);
            resid= getArguments().getString("resid","");
            // When no idser is supplied it is "L", the same value the finish buttons restore after
            // sending.
            idser= getArguments().getString( "idser", "L");
        }
        // With origen 3 only resid is logged; any other origen logs the session fields but
        // the phone.
        if(origen==3){
            Log.i("datos","Lavado en "+resid);
        }
        else {
            Log.i("datos", "Lavado en" +codfranq+operador+hotel+room+origen+" ID "+idser);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        lvista=inflater.inflate(R.layout.fragment_labado_menu, container, false);
        //Conectando objetos de forma general del menu
        lcol = lvista.findViewById(R.id.btLavColch);
        // Each view lookup assumes the id exists in fragment_labado_menu; a missing id would leave
        // the field null and fail at the first setAlpha or listener call below.
        lsal = lvista.findViewById(R.id.btLavSala);
        ltap = lvista.findViewById(R.id.btLavTape);
        laut = lvista.findViewById(R.id.btLavAuto);
        lsill = lvista.findViewById(R.id.btLavSillas);
        ltm1 = lvista.findViewById(R.id.btLavIn);
        ltm2 = lvista.findViewById(R.id.btLavMat);
        ltm3 = lvista.findViewById(R.id.btLavQue);
        ltm4 = lvista.findViewById(R.id.btLavKin);
        ltm5 = lvista.findViewById(R.id.btLavEsp);

        //Conectando objeto de la etiqueta del trabajo
        lllatam = lvista.findViewById(R.id.llLavTam);
        labor = lvista.findViewById(R.id.tvLavTrabajo);
        lllavla =lvista.findViewById(R.id.llLavLados);
        lla1 = lvista.findViewById(R.id.btLavUno);
        lla2 = lvista.findViewById(R.id.btLavDos);
        llLavFin=lvista.findViewById(R.id.llLavFin);
        fin = lvista.findViewById(R.id.btLavfIn);
        fin2 = lvista.findViewById(R.id.btLavfIn2);
        lllavmenu=lvista.findViewById(R.id.llLavMenu);

//Opacando BOTONES del trabajo a hacer
        lcol.setAlpha(0.3f);
        // All five type buttons start dimmed, so no type looks selected until one is tapped.
        lsal.setAlpha(0.3f);
        ltap.setAlpha(0.3f);
        laut.setAlpha(0.3f);
        lsill.setAlpha(0.3f);

        // No size is highlighted at start; a size button turns gray only when pressed.
        ltm1.setBackgroundColor(TRANSPARENT);
        ltm2.setBackgroundColor(TRANSPARENT);
        ltm3.setBackgroundColor(TRANSPARENT);
        ltm4.setBackgroundColor(TRANSPARENT);
        ltm5.setBackgroundColor(TRANSPARENT);
        // One side is preselected, both visually and through lados=1, so a job that never shows
        // the sides row still multiplies its time by 1.
        lla1.setBackgroundColor(YELLOW);
        lla2.setBackgroundColor(TRANSPARENT);
        lados=1;
        // Until a type is chosen the label shows pdc, and it is cleared or replaced by each type
        // button.
        labor.setText(pdc);

        ltm1.setText("IND");
        ltm2.setText("MAT");
        ltm3.setText("QUEEN");
        ltm4.setText("KING");
        ltm5.setText("ESP");
        // Only the type menu is visible at first; the size, sides and finish rows appear as the
        // choice advances.
        lllatam.setVisibility(View.INVISIBLE);
        lllavla.setVisibility(View.INVISIBLE);
        lllavmenu.setVisibility(View.VISIBLE);
        llLavFin.setVisibility(View.INVISIBLE);
// Listeners de los botoness


        lcol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each type button brightens itself to full alpha and dims the other four, so
                // exactly one type appears active.
                lcol.setAlpha(1.0f);
                lsal.setAlpha(0.3f);
                ltap.setAlpha(0.3f);
                laut.setAlpha(0.3f);
                lsill.setAlpha(0.3f);
                // Mattress needs a size, so the size row is shown with mattress size labels.
                lllatam.setVisibility(View.VISIBLE);
                ltm1.setText("IND");
                ltm2.setText("MAT");
                ltm3.setText("QUEEN");
                ltm4.setText("KING");
                ltm5.setText("ESP");
                trab="Colchon";
                // Setting the bare prefix drops any size digit or sides suffix left from an
                // earlier choice.
                idser="LCO";
                // Clearing the label and hiding the sides and finish rows forces a size choice
                // before the job can be sent.
                labor.setText("");
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.INVISIBLE);
            }
        });
        lsal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lcol.setAlpha(0.3f);
                lsal.setAlpha(1.0f);
                ltap.setAlpha(0.3f);
                laut.setAlpha(0.3f);
                lsill.setAlpha(0.3f);
                lllatam.setVisibility(View.VISIBLE);
                // Sala reuses the same five size buttons with its own labels; its sizes lead
                // straight to the finish row.
                ltm1.setText("SOFA");
                ltm2.setText("2P");
                ltm3.setText("SALA");
                ltm4.setText("FUTON");
                ltm5.setText("ESP");
                trab="Sala";
                // The prefix for Sala is "LSA"; a size press then appends its digit, for example
                // "LSA3".
                idser="LSA";
                labor.setText("");
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.INVISIBLE);
            }
        });
        ltap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lcol.setAlpha(0.3f);
                lsal.setAlpha(0.3f);
                ltap.setAlpha(1.0f);
                laut.setAlpha(0.3f);
                lsill.setAlpha(0.3f);
                // Tapete has no size step: the size row stays hidden and the finish row is shown
                // at once.
                lllatam.setVisibility(View.INVISIBLE);
                // The labels are still rewritten though the row is hidden, so tama and the buttons
                // agree.
                ltm1.setText("TAPETE");
                ltm2.setText("TAPETE");
                ltm3.setText("TAPETE");
                ltm4.setText("TAPETE");
                ltm5.setText("TAPETE");
                trab="Tapete";
                labor.setText("Tapete");
                // idser stays "LTA" with no size digit or sides suffix, because no size or sides
                // button is reachable for this type.
                idser="LTA";
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.VISIBLE);
                // tempo and lados are both 1 here, so the finish button sends a time of 1.
                tempo=1;
                lados=1;
                tama="TAPETE";
            }
        });
        laut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lcol.setAlpha(0.3f);
                lsal.setAlpha(0.3f);
                ltap.setAlpha(0.3f);
                laut.setAlpha(1.0f);
                lsill.setAlpha(0.3f);
                lllatam.setVisibility(View.VISIBLE);
                // Automóvil, like Sala, shows the size row with its own labels and continues to
                // finish after a size press.
                ltm1.setText("COMP");
                ltm2.setText("SEDAN");
                ltm3.setText("SUV");
                ltm4.setText("BUS");
                ltm5.setText("ESP");
                trab="Automóvil";
                labor.setText("");
                idser="LAU";
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.INVISIBLE);
            }
        });
        // Silla follows the same direct path as Tapete: no size row, finish shown, tempo 1, lados
        // 1 and idser left as "LSI".
        lsill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lcol.setAlpha(0.3f);
                lsal.setAlpha(0.3f);
                ltap.setAlpha(0.3f);
                laut.setAlpha(0.3f);
                lsill.setAlpha(1.0f);
                lllatam.setVisibility(View.INVISIBLE);
                ltm1.setText("SILLA");
                ltm2.setText("SILLA");
                ltm3.setText("SILLA");
                ltm4.setText("SILLA");
                ltm5.setText("SILLA");
                trab="Silla";
                labor.setText("Silla");
                idser="LSI";
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.VISIBLE);
                tempo=1;
                lados=1;
                tama="SILLA";
            }
        });
        //Una vez ACTIVADO el tipo de trabajo se activan los botones de medida correspondientes
        ltm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gray marks the pressed size and the other four are cleared, so one size is shown
                // at a time.
                ltm1.setBackgroundColor(GRAY);
                ltm2.setBackgroundColor(TRANSPARENT);
                ltm3.setBackgroundColor(TRANSPARENT);
                ltm4.setBackgroundColor(TRANSPARENT);
                ltm5.setBackgroundColor(TRANSPARENT);
                // tama comes from the button text, so it reflects whatever labels the last type
                // button set.
                tama=ltm1.getText().toString();
                labor.setText(trab+" "+tama);
                // The finish row is hidden first and shown again only for types that skip the
                // sides step.
                llLavFin.setVisibility(View.INVISIBLE);
                // Mattress sizes go through the sides row; here tempo becomes 9*60 = 540 and
                // finish waits for a sides press.
                if (trab.equals("Colchon")){
                    lllavla.setVisibility(View.VISIBLE);
                    tempo=9*60;
                }
                else {
                    // Any other type, such as Sala or Automóvil, gets a time of 1 and can finish
                    // immediately.
                    llLavFin.setVisibility(View.VISIBLE);
                    tempo=1;
                }
                // Every size press resets the sides choice to one side, so a sides choice made for
                // a previous size is not carried over.
                lla1.setBackgroundColor(YELLOW);
                lla2.setBackgroundColor(TRANSPARENT);
                lados=1;
                // Size buttons put their digit after the three-letter type prefix set by the type
                // button, so "LCO" becomes "LCO1". Each press replaces the digit and any sides.
                idser=idser.substring(0,3)+"1";
            }
        });
        ltm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ltm1.setBackgroundColor(TRANSPARENT);
                ltm2.setBackgroundColor(GRAY);
                ltm3.setBackgroundColor(TRANSPARENT);
                ltm4.setBackgroundColor(TRANSPARENT);
                ltm5.setBackgroundColor(TRANSPARENT);
                // Second size: same flow as the first, with a mattress time of 12*60 = 720.
                tama=ltm2.getText().toString();
                labor.setText(trab+" "+tama);
                llLavFin.setVisibility(View.INVISIBLE);
                if (trab.equals("Colchon")){
                    lllavla.setVisibility(View.VISIBLE);
                    tempo=12*60;
                }
                else {
                    llLavFin.setVisibility(View.VISIBLE);
                    tempo=1;
                }
                lla1.setBackgroundColor(YELLOW);
                lla2.setBackgroundColor(TRANSPARENT);
                lados=1;
                // The digit 2 replaces whatever size digit was there, for example "LCO4X2" becomes
                // "LCO2".
                idser=idser.substring(0,3)+"2";
            }
        });
        ltm3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ltm1.setBackgroundColor(TRANSPARENT);
                ltm2.setBackgroundColor(TRANSPARENT);
                ltm3.setBackgroundColor(GRAY);
                ltm4.setBackgroundColor(TRANSPARENT);
                ltm5.setBackgroundColor(TRANSPARENT);
                // Third size: mattress time is 15*60 = 900; other types again get 1.
                tama=ltm3.getText().toString();
                labor.setText(trab+" "+tama);
                llLavFin.setVisibility(View.INVISIBLE);

                if (trab.equals("Colchon")){
                    lllavla.setVisibility(View.VISIBLE);
                    tempo=15*60;
                }
                else {
                    llLavFin.setVisibility(View.VISIBLE);
                    tempo=1;
                }
                lla1.setBackgroundColor(YELLOW);
                lla2.setBackgroundColor(TRANSPARENT);
                lados=1;
                idser=idser.substring(0,3)+"3";
            }
        });
        ltm4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ltm1.setBackgroundColor(TRANSPARENT);
                ltm2.setBackgroundColor(TRANSPARENT);
                ltm3.setBackgroundColor(TRANSPARENT);
                ltm4.setBackgroundColor(GRAY);
                ltm5.setBackgroundColor(TRANSPARENT);
                // Fourth size: mattress time is 18*60 = 1080, the largest per-side value.
                tama=ltm4.getText().toString();
                labor.setText(trab+" "+tama);
                llLavFin.setVisibility(View.INVISIBLE);
                if (trab.equals("Colchon")){
                    lllavla.setVisibility(View.VISIBLE);
                    tempo=18*60;
                }
                else {
                    llLavFin.setVisibility(View.VISIBLE);
                    tempo=1;
                }
                lla1.setBackgroundColor(YELLOW);
                lla2.setBackgroundColor(TRANSPARENT);
                lados=1;
                idser=idser.substring(0,3)+"4";
            }
        });
        ltm5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ltm1.setBackgroundColor(TRANSPARENT);
                ltm2.setBackgroundColor(TRANSPARENT);
                ltm3.setBackgroundColor(TRANSPARENT);
                ltm4.setBackgroundColor(TRANSPARENT);
                ltm5.setBackgroundColor(GRAY);
                // tama takes the ESP label, or the type's label if the buttons were relabeled.
                tama=ltm5.getText().toString();
                // ESP always uses a time of 1, even for Colchon, and hides the sides row instead
                // of showing it, so the sides go back to one.
                tempo=1;
                lla1.setBackgroundColor(YELLOW);
                lla2.setBackgroundColor(TRANSPARENT);
                lados=1;
                labor.setText(trab+" "+tama);
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.VISIBLE);
                idser=idser.substring(0,3)+"5";
            }
        });
        //OPCIONES DE DOBLE LADOS
        lla1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing one side highlights lla1 and sets lados to 1, so the sent time equals
                // the size time.
                lla1.setBackgroundColor(YELLOW);
                lla2.setBackgroundColor(TRANSPARENT);
                lados=1;
                Log.i("datos","Lados "+lados);
                // The finish row appears only after a sides choice for mattress sizes, which keeps
                // the sides suffix in idser before sending.
                llLavFin.setVisibility(View.VISIBLE);
                // The sides choice puts "X1" or "X2" after the size digit, replacing an earlier
                // one, giving ids like "LCO1X1".
                idser=idser.substring(0,4)+"X1";
            }
        });
        lla2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing two sides doubles the sent time: a mattress QUEEN with 900 becomes
                // 1800.
                lla1.setBackgroundColor(TRANSPARENT);
                lla2.setBackgroundColor(YELLOW);
                lados=2;
                Log.i("datos","Lados "+lados);
                llLavFin.setVisibility(View.VISIBLE);
                idser=idser.substring(0,4)+"X2";
            }
        });
        fin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All selection rows are hidden before leaving, though trab, tama, tempo and the
                // label keep their values.
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.INVISIBLE);
                lllatam.setVisibility(View.INVISIBLE);
                // The sent time is tempo times lados, for example 540*1 = 540 for IND on one side,
                // or 1*1 = 1 for Tapete.
                Integer temponew=tempo*lados;
                Log.i("datos","enviando: a BT"+temponew+" ID "+idser);
                // The finished id is copied before idser is reset, so the intent carries the full
                // code such as "LCO1X2".
                String idserv=idser;
                idser="L";
                // BleActivity receives the session values unchanged plus the job fields: tipo
                // "Lav", deta, tiempo and idser.
                Intent ini = new Intent(getActivity(), BleActivity.class);
                ini.putExtra("franqcode", codfranq);
                ini.putExtra("usuario", operador);
                ini.putExtra("claveu", claveu);
                ini.putExtra("telu", teluser);
                ini.putExtra("hotel", hotel);
                ini.putExtra("room", room);
                ini.putExtra("tipo", "Lav");
                // deta is the label text built by the size button, for example "Colchon QUEEN".
                ini.putExtra("deta", labor.getText().toString());
                // tiempo is put as an Integer extra, so the receiver must read it as an int.
                ini.putExtra("tiempo", temponew);
                ini.putExtra("teamuser",teamuser);
                ini.putExtra("pdc",pdc);
                ini.putExtra("lat",Lati);
                ini.putExtra("lon",Longi);
                ini.putExtra("origen",origen);
                ini.putExtra("resid",resid);
                ini.putExtra("idser",idserv);
                startActivity(ini);
            }
        });
        fin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This second finish button runs the same steps as the first but tags the id and
                // starts Control.
                lllavla.setVisibility(View.INVISIBLE);
                llLavFin.setVisibility(View.INVISIBLE);
                lllatam.setVisibility(View.INVISIBLE);
                Integer temponew=tempo*lados;
                // The "-d" suffix is added before the copy, so Control receives ids such as
                // "LCO3X1-d" or "LTA-d".
                idser=idser+"-d";
                Log.i("datos","enviando: a CT"+temponew+" ID "+idser);
                String idserv=idser;
                // Resetting to "L" matches the first finish button, so both leave the same
                // starting id for the next job.
                idser="L";
                // Control receives the same extras as BleActivity; only the target class and the
                // tagged idser differ.
                Intent ini = new Intent(getActivity(), Control.class);
                ini.putExtra("franqcode", codfranq);
                ini.putExtra("usuario", operador);
                ini.putExtra("claveu", claveu);
                ini.putExtra("telu", teluser);
                ini.putExtra("hotel", hotel);
                ini.putExtra("room", room);
                ini.putExtra("tipo", "Lav");
                ini.putExtra("deta", labor.getText().toString());
                ini.putExtra("tiempo", temponew);
                ini.putExtra("teamuser",teamuser);
                ini.putExtra("pdc",pdc);
                ini.putExtra("lat",Lati);
                ini.putExtra("lon",Longi);
                ini.putExtra("origen",origen);
                ini.putExtra("resid",resid);
                ini.putExtra("idser",idserv);
                startActivity(ini);
            }
        });
        // The inflated view is returned with every listener already attached, so the UI is usable
        // as soon as it is shown.
        return lvista;
    }
}
