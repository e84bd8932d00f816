/*
 * Drives a step-by-step picker for a disinfection job and hands the result to BleActivity.
 * onCreate copies the job context from the fragment arguments into fields. onCreateView inflates
 * the layout and wires click listeners that all share those fields. The user taps a category, then
 * a size for col, sal and aut, then a sides count for Colchon sizes one to four. Each tap sets
 * trab, tama, tempo and lados, extends the service code idser, and reveals the next panel. The fin
 * button multiplies tempo by lados, resets idser and starts BleActivity with the context and the
 * chosen job as extras.
 */
package siwo.osuitex.app;

import android.content.Intent;
import android.graphics.Color;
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
 * All state lives in package-private fields that the anonymous listeners below read and overwrite,
 * so the order of taps decides what is sent.
 */
public class DesinfecMenu extends Fragment {

    /**
     * Category buttons are dimmed to 0.3 alpha when not chosen and shown at full alpha when
     * chosen; fin sends the job.
     */
    ImageButton col,sal,tap,aut,sill,fin;
    /**
     * tm1 to tm5 are the five size buttons, whose captions change with the category; la1 and la2
     * choose one or two sides.
     */
    Button tm1,tm2,tm3,tm4,tm5,la1,la2;
    /**
     * Panels for sizes, sides, the send button and the category menu, shown or hidden as the steps
     * go on.
     */
    LinearLayout lltam, lllad, llfin, llmenu;
    TextView labor;
    View vista;
    /**
     * trab is the category name, tama the size caption, and idser the service code built up by
     * taps; the other strings are job context from the arguments, passed on to the intent as they
     * are.
     */
    String trab,codfranq,operador,claveu,teluser,hotel,room,tama,pdc
            ,teamuser,Lati,Longi,resid,idser;
    /**
     * tempo is the time unit chosen by size, lados the sides count (1 or 2); origen falls back to
     * 1 when no arguments are given.
     */
    Integer tempo,origen=1,lados;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every string field stays null; with them, each missing key gets the
        // default shown.
        if (getArguments() != null) {
            codfranq = getArguments().getString("franqcode","CWO");
            operador = getArguments().getString("usuario","Luis Ortega");
            claveu = getArguments().getString("claveu","123456");
            teluser = getArguments().getString("telu","5550001234");
            hotel = getArguments().getString("hotel","Hotel X");
            room = getArguments().getString("room","101");
            teamuser = getArguments().getString("teamuser","1");
            pdc = getArguments().getString("pdc","DES. COMPLET");
            Lati = getArguments().getString("lat","0.00");
            Longi = getArguments().getString("lon","0.00");
            origen = getArguments().getInt("origen",1);
            resid = getArguments().getString("resid","");
            // idser starts as "D"; each category tap replaces it with a three-letter code that
            // starts with D.
            idser = getArguments().getString("idser","D");
        }
        // Origin 3 logs only resid. Other origins log the hotel and user name, not the key or
        // phone.
        if (origen==3){
            Log.i("datos","Desinfección en "+resid);}
        else{Log.i("datos","Desinfección en "+codfranq+operador+hotel+room+origen+" ID "+idser+Longi);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned view is what the fragment shows.
        vista = inflater.inflate(R.layout.fragment_desinfec_menu, container, false);
        col = vista.findViewById(R.id.btColch);
        sal = vista.findViewById(R.id.btSala);
        tap = vista.findViewById(R.id.btTape);
        aut = vista.findViewById(R.id.btAuto);
        sill = vista.findViewById(R.id.btSillas);
        tm1 = vista.findViewById(R.id.btDesIn);
        tm2 = vista.findViewById(R.id.btDesMat);
        tm3 = vista.findViewById(R.id.btDesQue);
        tm4 = vista.findViewById(R.id.btDesKin);
        tm5 = vista.findViewById(R.id.btDesEsp);
        lltam = vista.findViewById(R.id.llDesTam);
        labor = vista.findViewById(R.id.tvTrabajo);
        lllad = vista.findViewById(R.id.llDesLados);
        la1 = vista.findViewById(R.id.btDesUno);
        la2 = vista.findViewById(R.id.btDesDos);
        llfin = vista.findViewById(R.id.llDesFin);
        fin = vista.findViewById(R.id.btDesfIn);
        llmenu = vista.findViewById(R.id.llDesMenu);
        // Initial state: no category or size highlighted, one side preselected, only the category
        // menu visible, and labor showing pdc until a category is tapped.
        col.setAlpha(0.3f);
        sal.setAlpha(0.3f);
        tap.setAlpha(0.3f);
        aut.setAlpha(0.3f);
        sill.setAlpha(0.3f);
        tm1.setBackgroundColor(Color.TRANSPARENT);
        tm2.setBackgroundColor(Color.TRANSPARENT);
        tm3.setBackgroundColor(Color.TRANSPARENT);
        tm4.setBackgroundColor(Color.TRANSPARENT);
        tm5.setBackgroundColor(Color.TRANSPARENT);
        la1.setBackgroundColor(Color.YELLOW);
        la2.setBackgroundColor(Color.TRANSPARENT);
        lados = 1;
        labor.setText(pdc);
        tm1.setText("IND");
        tm2.setText("MAT");
        tm3.setText("QUEEN");
        tm4.setText("KING");
        tm5.setText("ESP");
        lltam.setVisibility(View.INVISIBLE);
        lllad.setVisibility(View.INVISIBLE);
        llmenu.setVisibility(View.VISIBLE);
        llfin.setVisibility(View.INVISIBLE);
        // Mattress shows the size panel with bed sizes and sets the prefix DCO; hiding sides and
        // send means a size must be chosen again before sending.
        col.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                col.setAlpha(1);
                sal.setAlpha(0.3f);
                tap.setAlpha(0.3f);
                aut.setAlpha(0.3f);
                sill.setAlpha(0.3f);
                lltam.setVisibility(View.VISIBLE);
                tm1.setText("IND");
                tm2.setText("MAT");
                tm3.setText("QUEEN");
                tm4.setText("KING");
                tm5.setText("ESP");
                trab = "Colchon";
                idser = "DCO";
                labor.setText("");
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.INVISIBLE);
            }
        });
        // Sala reuses the same five size buttons with seating captions and the prefix DSA; its
        // sizes never open the sides step.
        sal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                col.setAlpha(0.3f);
                sal.setAlpha(1);
                tap.setAlpha(0.3f);
                aut.setAlpha(0.3f);
                sill.setAlpha(0.3f);
                lltam.setVisibility(View.VISIBLE);
                tm1.setText("SOFA");
                tm2.setText("2P");
                tm3.setText("SALA");
                tm4.setText("FUTON");
                tm5.setText("ESP");
                trab = "Sala";
                idser = "DSA";
                labor.setText("");
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.INVISIBLE);
            }
        });
        // Rug has no size step: it fixes tempo 1, lados 1 and tama, and shows the send panel at
        // once, so idser stays DTA with no size digit.
        tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                col.setAlpha(0.3f);
                sal.setAlpha(0.3f);
                tap.setAlpha(1);
                aut.setAlpha(0.3f);
                sill.setAlpha(0.3f);
                lltam.setVisibility(View.INVISIBLE);
                trab = "Tapete";
                labor.setText("Tapete");
                idser = "DTA";
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.VISIBLE);
                tempo =  1;
                lados = 1;
                tama = "TAPETE";
            }
        });
        // Auto works like Sala, with vehicle captions and the prefix DAU.
        aut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                col.setAlpha(0.3f);
                sal.setAlpha(0.3f);
                tap.setAlpha(0.3f);
                aut.setAlpha(1);
                sill.setAlpha(0.3f);
                lltam.setVisibility(View.VISIBLE);
                tm1.setText("COMP");
                tm2.setText("SEDAN");
                tm3.setText("SUV");
                tm4.setText("BUS");
                tm5.setText("ESP");
                trab = "Automóvil";
                idser = "DAU";
                labor.setText("");
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.INVISIBLE);
            }
        });
        // Chairs work like the rug, with the prefix DSI and labor reading "Silla" rather than
        // trab.
        sill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                col.setAlpha(0.3f);
                sal.setAlpha(0.3f);
                tap.setAlpha(0.3f);
                aut.setAlpha(0.3f);
                sill.setAlpha(1);
                lltam.setVisibility(View.INVISIBLE);
                trab = "Sillas";
                idser = "DSI";
                labor.setText("Silla");
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.VISIBLE);
                tempo = 1;
                lados = 1;
                tama = "SILLA";
            }
        });
        // Size 1 highlights itself in orange and clears the other sizes. Only Colchon takes a time
        // from the size (540) and moves to the sides step; any other category gets tempo 1 and
        // goes straight to send.
        tm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm1.setBackgroundColor(Color.parseColor("#e55b26"));
                tm2.setBackgroundColor(Color.TRANSPARENT);
                tm3.setBackgroundColor(Color.TRANSPARENT);
                tm4.setBackgroundColor(Color.TRANSPARENT);
                tm5.setBackgroundColor(Color.TRANSPARENT);
                tama = tm1.getText().toString();
                labor.setText(trab+" "+tama);
                llfin.setVisibility(View.INVISIBLE);
                // Depends on a category tap having set trab and a three-letter idser; the size
                // panel only becomes visible after such a tap.
                if (trab.equals("Colchon")){
                    lllad.setVisibility(View.VISIBLE);
                    tempo = 540;}else{
                    llfin.setVisibility(View.VISIBLE);
                    tempo = 1;
                }
                // Resetting to one side keeps lados in step with the highlighted la1 after a size
                // change, so an earlier choice of two sides does not carry over.
                la1.setBackgroundColor(Color.YELLOW);
                la2.setBackgroundColor(Color.TRANSPARENT);
                lados = 1;
                // Each size tap puts its digit after the three-letter category code, e.g. Colchon
                // then QUEEN gives "DCO3". A second size tap replaces the digit and any sides.
                idser = idser.substring(0, 3) + "1";
            }
        });
        // Same as size 1, but Colchon gets 720 and the code digit is 2.
        tm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm1.setBackgroundColor(Color.TRANSPARENT);
                tm2.setBackgroundColor(Color.parseColor("#e55b26"));
                tm3.setBackgroundColor(Color.TRANSPARENT);
                tm4.setBackgroundColor(Color.TRANSPARENT);
                tm5.setBackgroundColor(Color.TRANSPARENT);
                tama = tm2.getText().toString();
                labor.setText(trab+" "+tama);
                llfin.setVisibility(View.INVISIBLE);
                if (trab.equals("Colchon")){
                    lllad.setVisibility(View.VISIBLE);
                    tempo = 720;}else{
                    llfin.setVisibility(View.VISIBLE);
                    tempo = 1;
                }
                la1.setBackgroundColor(Color.YELLOW);
                la2.setBackgroundColor(Color.TRANSPARENT);
                lados = 1;
                idser = idser.substring(0, 3) + "2";
            }
        });
        // Same as size 1, but Colchon gets 900 and the code digit is 3; sizes 1 to 4 step up by
        // 180 from 540.
        tm3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm1.setBackgroundColor(Color.TRANSPARENT);
                tm2.setBackgroundColor(Color.TRANSPARENT);
                tm3.setBackgroundColor(Color.parseColor("#e55b26"));
                tm4.setBackgroundColor(Color.TRANSPARENT);
                tm5.setBackgroundColor(Color.TRANSPARENT);
                tama = tm3.getText().toString();
                labor.setText(trab+" "+tama);
                llfin.setVisibility(View.INVISIBLE);
                if (trab.equals("Colchon")){
                    lllad.setVisibility(View.VISIBLE);
                    tempo = 900;}else{
                    llfin.setVisibility(View.VISIBLE);
                    tempo = 1;
                }
                la1.setBackgroundColor(Color.YELLOW);
                la2.setBackgroundColor(Color.TRANSPARENT);
                lados = 1;
                idser = idser.substring(0, 3) + "3";
            }
        });
        // Same as size 1, but Colchon gets 1080 and the code digit is 4.
        tm4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm1.setBackgroundColor(Color.TRANSPARENT);
                tm2.setBackgroundColor(Color.TRANSPARENT);
                tm3.setBackgroundColor(Color.TRANSPARENT);
                tm4.setBackgroundColor(Color.parseColor("#e55b26"));
                tm5.setBackgroundColor(Color.TRANSPARENT);
                tama = tm4.getText().toString();
                labor.setText(trab+" "+tama);
                llfin.setVisibility(View.INVISIBLE);
                if (trab.equals("Colchon")){
                    lllad.setVisibility(View.VISIBLE);
                    tempo = 1080;}else{
                    llfin.setVisibility(View.VISIBLE);
                    tempo = 1;
                }
                la1.setBackgroundColor(Color.YELLOW);
                la2.setBackgroundColor(Color.TRANSPARENT);
                lados = 1;
                idser = idser.substring(0, 3) + "4";
            }
        });
        // Special size has no sides step even for Colchon: tempo is 1 for every category and the
        // send panel opens directly.
        tm5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm1.setBackgroundColor(Color.TRANSPARENT);
                tm2.setBackgroundColor(Color.TRANSPARENT);
                tm3.setBackgroundColor(Color.TRANSPARENT);
                tm4.setBackgroundColor(Color.TRANSPARENT);
                tm5.setBackgroundColor(Color.parseColor("#e55b26"));
                tama = tm5.getText().toString();
                // ESP has no sides step, so the sides go back to one, as for sizes 1 to 4.
                tempo =  1;
                la1.setBackgroundColor(Color.YELLOW);
                la2.setBackgroundColor(Color.TRANSPARENT);
                lados = 1;
                labor.setText(trab+" "+tama);
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.VISIBLE);
                idser = idser.substring(0, 3) + "5";
            }
        });
        // One side is preselected after each size tap, so tapping it matters only after two sides
        // was chosen; it still opens send.
        la1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                la1.setBackgroundColor(Color.YELLOW);
                la2.setBackgroundColor(Color.TRANSPARENT);
                lados = 1;
                Log.i("datos","Lados "+lados);
                llfin.setVisibility(View.VISIBLE);
                // Side taps go after the size digit, replacing an earlier side choice, so
                // Colchon, QUEEN, two sides builds "DCO3X2".
                idser = idser.substring(0, 4) + "X1";
            }
        });
        // Two sides doubles the total at send, so Colchon QUEEN gives 900 times 2, or 1800.
        la2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                la1.setBackgroundColor(Color.TRANSPARENT);
                la2.setBackgroundColor(Color.YELLOW);
                lados = 2;
                Log.i("datos","Lados "+lados);
                llfin.setVisibility(View.VISIBLE);
                // substring(0, 4) keeps the prefix and size digit, so tapping la1 and then la2
                // leaves "X2" rather than "X1X2".
                idser = idser.substring(0, 4) + "X2";
            }
        });
        // Send hides the size, sides and send panels, leaving the category menu, computes the
        // total and starts BleActivity.
        fin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lllad.setVisibility(View.INVISIBLE);
                llfin.setVisibility(View.INVISIBLE);
                lltam.setVisibility(View.INVISIBLE);
                // total time covers every side being disinfected
                Integer tiempoTotal = tempo * lados;
                Log.i("datos","enviando: a BT"+tiempoTotal+" ID "+idser);
                // The built code is kept in idserv for the intent, and idser goes back to "D";
                // trab, tama, tempo and lados keep their values until a later tap overwrites them.
                String idserv=idser;
                idser="D";
                Intent mainmap = new Intent(getActivity(), BleActivity.class);
                mainmap.putExtra("franqcode", codfranq);
                mainmap.putExtra("usuario", operador);
                mainmap.putExtra("claveu", claveu);
                mainmap.putExtra("telu", teluser);
                mainmap.putExtra("hotel", hotel);
                mainmap.putExtra("room", room);
                mainmap.putExtra("tipo", "Des");
                // deta is the text labor shows, e.g. "Colchon QUEEN", or "Tapete" or "Silla" for
                // the one-step categories.
                mainmap.putExtra("deta", labor.getText().toString());
                mainmap.putExtra("tiempo", tiempoTotal);
                mainmap.putExtra("teamuser", teamuser);
                mainmap.putExtra("pdc",pdc);
                mainmap.putExtra("lat", Lati);
                mainmap.putExtra("lon", Longi);
                // origen goes as an int extra, unlike the string extras around it, matching how
                // onCreate reads it with getInt.
                mainmap.putExtra("origen",origen);
                mainmap.putExtra("resid",resid);
                mainmap.putExtra("idser",idserv);
                startActivity(mainmap);
            }
        });
        // The view kept in vista is the root every findViewById above searched.
        return vista;
    }


}
