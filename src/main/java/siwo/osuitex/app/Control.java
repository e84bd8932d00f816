/*
 * Times one work order and records it on a server, queuing the record in a local file when the
 * send does not succeed. onCreate fills the screen from the intent extras and starts a stopwatch
 * thread. onClick moves the work between running, paused and stopped through IsRun, IsPause and
 * isOn, and parar turns the start time minus the total paused time into the worked duration kept
 * in lastcont. Sliding the seekbar to 255 sends the record through ObtenerWebService, after asking
 * who received it when origen is 3. onPostExecute then finishes, chains a note update, or calls
 * guardapila; each call to finish also opens MainActivity.
 */
package siwo.osuitex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Pagina de control
* Controla el inicio del trabajo y su terminación.
* Envia la información de la orden al servidor y guarda en pila si no puede conectar.
* Maneja el proceso de guardado
* */
public class Control extends AppCompatActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag for every message except those in guardapila, which log under "Grabado".
     */
    private static final String TAG = "datos";
    ImageButton btnSendOn, btnSendOff,btnSendPau;
    LinearLayout llguarda,opera;
    TextView codigof,etiquetasup,operador,cliente,subo,labor,tiemterm,wtiempo,mensaje,menfin,fechah;
    String recibe,Lati,Longi,resid,pdc,idser;
    SeekBar guarda;
    /**
     * hilo tells onPostExecute which request just ended: 3 for the order insert, 4 for the note
     * update. avance and dif hold seekbar progress for the save check.
     */
    Integer hilo,avance,dif;
    /**
     * origen comes from the extras and picks the save path: 1 sends "On Line", 2 sends "Off Line",
     * and 3 opens the receiver dialog. tres is the programmed work time in seconds.
     */
    Integer origen,tres,inicio;
    /**
     * tempofor is the last string built by CalcularTiempo, and callers read it from this field.
     * lastcont keeps the worked time from parar for the request and the pending line. onoff and
     * sToBLE take the state command: "+" or tres followed by ";" on start, "=" on pause, "*" on
     * resume, "-" on stop.
     */
    String hoy,tipo,oper,claveu,teluser,teamuser,foto,tamasel, tstart, tstop, lastcont,clientel,tempofor,onoff,idservicio;
    /**
     * mili, seg and minut are the stopwatch counters that the crono thread advances. pgmax is the
     * programmed time as an int.
     */
    int promas,mili,seg,minut,pgmax,propau;
    /**
     * tonpau, myTimerpau and tdead carry the time the app was left and the seconds it stayed away.
     * totpau adds up the milliseconds spent in user pauses.
     */
    long ltime,mytempoNum,tdead,totpau,diff,difpau,myTimerpau;
    /**
     * volatile, so a change to isOn made on the UI thread is seen by the crono thread's loop.
     */
    volatile Boolean terminado,workok,fueparado,IsRun,IsStop,IsConect,IsPause=false,ontraspau,awake,isOn= false;
    Integer count=1;
    /**
     * dton is the start instant that parar subtracts from. onResume may replace it with the start
     * time saved in preferences.
     */
    Date dton,toff,ton,tpau,tdespau,tonpau,tonres;
    /**
     * Created along with the activity on the main thread, so the runnables posted to it update
     * views on that thread.
     */
    Handler h = new Handler();
    private String sToBLE;
    Thread crono;
    /**
     * Each request needs a new instance, because an AsyncTask can be executed only once.
     */
    ObtenerWebService hiloconexion;
    /* URL base del servidor de ordenes */
    String IP=System.getProperty("osuitex.orders.url", "https://ops.example/ocore/osuiteprime");
    /* URL base del servidor de notas */
    String IP2=System.getProperty("osuitex.notes.url", "https://ops.example/intra2");
    /**
     * Built once, when the object is created, from the value of IP at that moment.
     */
    String INSERT = IP +"/dataprime/insertar_orden.php";
    /**
     * Endpoint for the second request, which runs only for origen 3.
     */
    String UPDATE = IP2 +"/registro/php/actualizar_nota.php";
    /*
    * @param savedInstanceState estado guardado; los datos de la orden llegan en los extras del intent
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        Log.i(TAG,"Sin conecion a BT");
        btnSendOn = findViewById(R.id.btnCSendOn);
        btnSendOff = findViewById(R.id.btnCSendOff);
        btnSendPau = findViewById(R.id.btnCSendPause);
        llguarda=findViewById(R.id.llCntrSave);
        opera=findViewById(R.id.llCOperacion);
        codigof = findViewById(R.id.etCTfrancode);
        operador= findViewById(R.id.etCTopername);
        fechah=findViewById(R.id.etCTFechaOrden);
        cliente=findViewById(R.id.etCTCliente);
        subo = findViewById(R.id.etCTHabita);
        labor = findViewById(R.id.etCTlabor);
        wtiempo=findViewById(R.id.etCTtiempo);
        mensaje=findViewById(R.id.tvCMensajes);
        tiemterm=findViewById(R.id.tvCTermTemp);
        menfin=findViewById(R.id.tvCMensFin);
        etiquetasup=findViewById(R.id.etCTSuplabel);
        guarda=findViewById(R.id.skbCtrlGraba);
        // recibe keeps "ND" as the receiver unless the origen 3 dialog replaces it.
        tamasel="";
        recibe="ND";
        avance=1;
        inicio=1;
        dif=0;
        /*Instalar barra superior*/
        Toolbar myToolbar = findViewById(R.id.customtoolbar);
        setSupportActionBar(myToolbar);
        // hoy is taken once, when the screen is created, and every request and pending line sends
        // it as the arrival date.
        SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date data = new Date();
        hoy=fecha.format(data);
        // Fixed to portrait, so no rotation recreates the activity and drops the timing state.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        /*Listener de seek bar para deslizador*/
        guarda.setOnSeekBarChangeListener(this);
        /* Agregar listerner a los controles */
        btnSendOn.setOnClickListener(this);
        btnSendOff.setOnClickListener(this);
        btnSendPau.setOnClickListener(this);

        // The operation buttons show at once. The save panel stays hidden until parar shows it.
        opera.setVisibility(View.VISIBLE);
        llguarda.setVisibility(View.INVISIBLE);
        /* Iniciar variable lógicas */
        IsRun=false;
        IsStop=false;
        IsPause=false;
        IsConect=false;
        workok=false;
        terminado=false;
        fueparado=false;
        awake=false;
        ontraspau=false;
        tdead=0;
        // Start and stop begin enabled. Pause stays disabled until a start.
        btnSendOn.setEnabled(true);
        btnSendPau.setEnabled(false);
        btnSendOff.setEnabled(true);
        btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
        llguarda.setVisibility(View.INVISIBLE);
        fechah.setText(hoy);
        tiemterm.setText("");
        menfin.setText("");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            codigof.setText(extras.getString("franqcode"));
            operador.setText(extras.getString("usuario"));
            oper=extras.getString("claveu");
            cliente.setText(extras.getString("hotel"));
            labor.setText(extras.getString("deta"));
            subo.setText(extras.getString("room"));
            // getInt gives 0 when the key is missing. getString with a default gives "" for resid
            // and idser.
            tres=extras.getInt("tiempo");
            claveu=extras.getString("claveu");
            teluser=extras.getString("telu");
            tipo=extras.getString("tipo");
            teamuser=extras.getString("teamuser");
            pdc=extras.getString("pdc");
            Lati=extras.getString("lat");
            Longi=extras.getString("lon");
            origen=extras.getInt("origen");
            resid=extras.getString("resid","");
            idser=extras.getString("idser","");
            mytempoNum=0;
            if(origen==3){
                Log.i(TAG,"Control"+ resid);
            }else{
                Log.i(TAG,"Control"+ tipo + labor.getText().toString() + tres + tipo +  origen + " ID " + idser);
            }
            // Passes tres through its string form, so tres 5400 gives mytempoNum 5400 and pgmax
            // 5400.
            try {
                mytempoNum = Long.parseLong(String.valueOf(tres));
                pgmax= (int) mytempoNum;
                Log.i(TAG,"Tiempo para progress :" +String.valueOf(pgmax));
            } catch (NumberFormatException nfe) {

            }
            // For 5400 seconds wtiempo shows "01:30:00", read from tempofor after the call.
            CalcularTiempo(mytempoNum);
            wtiempo.setText(tempofor);
            // Takes tipo plus the first three characters of the labor text, so tipo "A" with labor
            // "Limpieza" gives "ALim". The labor text needs at least three characters. The origen
            // 3 dialog sends this value.
            idservicio=tipo + labor.getText().toString().substring(0,3);
        }
        /* Monta el hilo cronometro */
        ltime =0;
        // This loop runs until onDestroy interrupts it. While isOn is false it only re-tests the
        // flag, and while true it advances the counters once per tick.
        crono=new Thread(new Runnable() {
            @Override
            public void run(){

                // An interrupt that arrives while isOn is false ends the loop here, since the
                // sleep below is never reached.
                while (!Thread.currentThread().isInterrupted()){
                    if(isOn) {
                        try {
                            // One tick per millisecond of sleep. An interrupt during the sleep
                            // returns and ends the thread.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // The counters roll over: mili 999 becomes 1000, which adds one to seg and
                        // sets mili back to 0. When seg reaches 60, minut goes up by one.
                        mili++;
                        if (mili == 1000) {
                            seg++;
                            mili = 0;
                        }
                        if (seg == 60) {
                            minut++;
                            seg = 0;
                        }
                        // Views may only change on the main thread, so the text is posted to h.
                        // The runnable reads mili when it runs, not when it is posted.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                String milisN;
                                // Pads to three digits, so 7 shows "007" and 42 shows "042".
                                if (mili < 10) {
                                    milisN = "00" + mili;
                                } else if (mili < 100) {
                                    milisN = "0" + mili;
                                } else {
                                    milisN = mili + "";
                                }
                                tiemterm.setText(milisN);
                            }
                        });
                    }
                }
            }
        });
        // Started once for each creation. onDestroy interrupts it.
        crono.start();
    }
    /* onStart() && onResume: al volver recupera la hora de inicio guardada y suma el tiempo muerto al contador */
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads dton from the start time that editprefe saved in onPause.
        cargarprefe();
        // awake is set only by onPause, so this runs only when coming back after leaving.
        if (awake==true) {
            if (IsPause==false) {
                tonres=new Date(System.currentTimeMillis());
                // Seconds spent away. With tonpau at 10:00:00 and a return at 10:02:30, tdead is
                // 150 and count goes up by 150.
                tdead=tonres.getTime()-tonpau.getTime();
                tdead=tdead/1000;
                count=count+(int)tdead;
                ltime=0;
                // pasa and ti only feed the log line below.
                long pasa=myTimerpau-tdead;
                long ti=pasa*1000;
                Log.i(TAG,"+++++Tiempo muerto :"+tdead+"tiempo al pausar"+ myTimerpau+ "Contador en :" + count + ti);
                opera.setVisibility(View.VISIBLE);
            }
        }
        // Cleared so that a later resume without a new onPause does not count the same time again.
        awake=false;
    }
    /* Al salir de la aplicación para otros fines */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves ton first, so the start time is kept even when the app is left during a pause.
        editprefe();
        awake=true;
        // During a user pause the pause itself keeps the time, so leaving the app records nothing
        // more.
        if (IsPause==false) {
            tonpau=new Date(System.currentTimeMillis());
            tdead=0;
            propau=count;
            myTimerpau=ltime;
            Log.i(TAG,"++++En pausa "+" a las :"+ tonpau+ " Timer en " + ltime + " Contador en " + count);
        }

    }
    /* Al destruir la aplicación  */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the stopwatch thread, which would otherwise keep looping after the screen is gone.
        crono.interrupt();
    }
    /* Subrutina de eventos de boton
    * gestiona inicio, pausa y fin del trabajo
    *@param view devuelve el Id de la vista activa
    * */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnCSendOn:
                // The start button is disabled from start until parar, so this guard only repeats
                // that rule.
                if(IsRun==false){
                    // Fecha y hora de inicio
                    tstart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    ton=new Date(System.currentTimeMillis());
                    dton=ton;
                    // tres 1 gives "+". Any other value, such as 600, gives "600;".
                    if(tres == 1){
                        onoff="+";
                    }else{
                        onoff=tres+";";
                    }
                    Log.i (TAG,"Encendido a las :"+tstart+ton);
                    // Sets the away-time reference to the start instant until onPause replaces it.
                    tonpau=new Date(System.currentTimeMillis());
                    sToBLE=onoff;
                    IsRun=true;
                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause3));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
                    // Deshabilitar inicio, habilitar pausa y fin
                    btnSendOn.setEnabled(false);
                    btnSendPau.setEnabled(true);
                    btnSendOff.setEnabled(true);
                    // Indicar que tiene conexión
                    IsConect=true;
                    // Reiniciar el contador en cero
                    count=0;
                    // The programmed time is copied into promas at each start.
                    promas=(int) mytempoNum;
                    terminado=false;
                    workok=true;
                    fueparado=false;
                    // totpau is cleared so that pauses from an earlier run are not subtracted from
                    // this one.
                    totpau=0;
                    mensaje.setText("T R A B A J A N D O");
                    llguarda.setVisibility(View.INVISIBLE);
                    menfin.setText("");
                    // Set last, so the crono thread starts ticking only after the rest of the
                    // start state is in place.
                    isOn=true;
                }
                break;
            case R.id.btnCSendOff:
                onoff="-";
                // Stop sets count to the programmed total and zeroes the stopwatch counters before
                // parar works out the real worked time.
                count=pgmax;
                Log.i(TAG,onoff);
                sToBLE=onoff;
                IsRun=false;
                IsPause=false;
                mensaje.setText("T E R M I N A D O");
                isOn=false;
                mili=0;
                seg=0;
                minut=0;
                parar();
                // dton is reset only after parar has used it. Reversing the two steps would make
                // the worked time close to zero.
                dton=new Date();
                break;
            case R.id.btnCSendPause:
                // One button both pauses and resumes. IsRun true means pause now. Otherwise this
                // is a resume, which needs the tpau set by an earlier pause. Pause is enabled only
                // between a start and a stop, so tpau is set by then.
                if (IsRun==true) {
                    tpau=new Date(System.currentTimeMillis());
                    Log.i(TAG,"Pausa a las :"+tpau);
                    Log.i(TAG,"=");
                    sToBLE="=";
                    IsRun=false;
                    IsPause=true;
                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause1));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff3));
                    // Stop stays disabled while paused, so totpau holds every finished pause when
                    // parar runs.
                    btnSendOff.setEnabled(false);
                    mensaje.setText("E N   P A U S A");
                    isOn=false;
                } else {
                    tdespau=new Date(System.currentTimeMillis());
                    // With a pause at 10:05:00 and a resume at 10:07:30, difpau is 150000 ms and
                    // is added to totpau.
                    difpau=tdespau.getTime() - tpau.getTime();
                    totpau=totpau+difpau;
                    Log.i(TAG,"Despausa a las :"+tdespau+difpau+"acumulado : "+totpau);
                    Log.i(TAG,"*");
                    sToBLE="*";
                    IsRun=true;
                    IsPause=false;
                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause3));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
                    btnSendOff.setEnabled(true);
                    mensaje.setText("T R A B A J A N D O");
                    isOn=true;
                }
                break;
            default:
                break;
        }
    }
    /* Controles de menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_firmas, menu);
        return true;
    }
    /* Eventos de menu*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like back. The settings item calls finish, which returns to
        // MainActivity.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_settings:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /* Transforma el tiempo de trabajo programado de segundo a Horas : Minutos : Seg
    *@param segundos - tiempo en segundos programado para el fin
    *@return String con el formato de tiempo para presentar
    * */
    private String CalcularTiempo(long segundos)
    {
        // Splits seconds into fields, so 3725 gives 1 hour, 1 minute and 5 seconds, shown as
        // "01:01:05". Values below 10 get a leading zero, and hours of 100 or more show all their
        // digits. The result is also stored in tempofor.
        long horas = segundos / 3600;
        long minutos = (segundos - horas * 3600) / 60;
        long seg = segundos - (horas * 3600 + minutos * 60);
        // Armamos el texto con el resultado
        tempofor = ((horas < 10) ? ("0" + horas) : String.valueOf(horas)) + ":" +
                ((minutos < 10) ? ("0" + minutos) : String.valueOf(minutos)) + ":" +
                ((seg < 10) ? ("0" + seg) : String.valueOf(seg));
        return tempofor;
    }

    /**
     * fueparado is set before the try, so it is true even when the timing below fails.
     */
    private void parar(){
        fueparado=true;
        try {
            // Fecha y hora de fin
            tstop = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            toff=new Date(System.currentTimeMillis());
            // The worked time is the wall time since dton minus the paused time, each in whole
            // seconds. A run from 10:00:00 to 10:30:00 is 1800 s, and pauses of 300000 ms are 300
            // s, which leaves 1500 s, shown as "00:25:00". If dton is null, as when stop is
            // pressed before any start and no start time was saved, the exception is logged and
            // the save panel stays hidden.
            diff=toff.getTime() - dton.getTime();
            long difa=diff/1000;
            long dit=totpau/1000;
            long pasa=difa-dit;
            CalcularTiempo(pasa);
            String di=tempofor;
            // Mostrar los controles de guardar
            llguarda.setVisibility(View.VISIBLE);
            menfin.setText(di);
            Log.i(TAG,"Apagadoo a las :"+tstop+toff+"di "+di);
            btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon1));
            btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff2));
            btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause2));
            // Habilitar los controles
            btnSendOn.setEnabled(true);
            btnSendPau.setEnabled(false);
            btnSendOff.setEnabled(true);
            // lastcont is set only when the whole calculation succeeds.
            lastcont=di;
            workok=false;
        }catch (Exception e){
            Log.i(TAG,"Error al parar :"+e.getMessage());
        }
    }
    /* Manejo del arrastre del seekbar */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // Follows the thumb, so avance holds the last progress reported during the drag.
        avance=progress;
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Each touch starts from 0, so one drag must go all the way to the end to count.
        guarda.setProgress(0);
        avance=0;
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The save goes ahead only if both the last reported progress and the final progress are
        // 255. A drag released short of it does nothing.
        dif=guarda.getProgress();
        int ava=255;
        boolean okp=(avance==ava)&(dif==ava);
        if (okp) {
            // Hides the panel so a second drag cannot start another send.
            llguarda.setVisibility(View.INVISIBLE);
            /* Armado del texto del registro para el log */
            String sada=codigof.getText().toString()+"Orden :"+ pdc + " Cuarto "+subo.getText().toString();
            String saday=" "+cliente.getText().toString()+" Ser :"+idser+" Oper:"+oper+" Arrivo:"+hoy;
            String spila="Electro/"+lastcont+"/LA "+Lati+"/LO "+Longi;
            String suter="/"+recibe;
            if (origen!=3) {
                Log.i(TAG, "Insertando " + sada + saday + spila + suter);
            }
            // Set before any request, so onPostExecute handles the result as an insert.
            hilo=3;
            // The origen 3 dialog executes this same instance, so it must exist before the dialog
            // opens.
            hiloconexion = new ObtenerWebService();
            // Origen 1 and 2 differ only in the last argument, "On Line" or "Off Line". For any
            // origen other than 1, 2 or 3, nothing is sent, even though the panel is already
            // hidden.
            if (origen==1) {
                hiloconexion.execute(INSERT,"3",codigof.getText().toString(), pdc,subo.getText().toString(),cliente.getText().toString(),idser,oper,hoy,"Electro",lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","On Line");
            }else if(origen==2){
                hiloconexion.execute(INSERT, "3",codigof.getText().toString(), pdc,subo.getText().toString(),cliente.getText().toString(),idser,oper,hoy,"Electro",lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","Off Line");
            }else if(origen==3){
                dialogoRecibe();
            }
        }
    }
    /* Gestión de pila de la aplicación*/
    private void guardapila(){
        // Builds one line of 15 fields separated by ';', in the same order as the insert request's
        // fields, always marked "Off Line".
        String sst;
        /* Registro separado por ';' que se agrega al archivo de pendientes por enviar */
        sst=codigof.getText().toString()+";"+pdc+";"+subo.getText().toString()+";"+cliente.getText().toString()+";"+idser+";"+oper+";"+hoy+";Electro;"+lastcont+";"+Lati+";"+Longi+";"+recibe+";PinAMA;FechaPin;Off Line";
        // fileList lists only this app's private files, so the check looks for the pending file
        // there.
        String[] ul= fileList();
        Log.i("Grabado","%%%%%%Cuerpo"+ sst);
        boolean existe=(existe(ul,"altatosend.txt")) ;
        try {
            if (existe) {
                OutputStreamWriter fout =
                        new OutputStreamWriter(
                                openFileOutput("altatosend.txt", Context.MODE_APPEND));
                // The break goes before each appended record, so the file never ends with a line
                // break. A file holding "A" becomes "A\r\nB".
                fout.append("\r\n");
                fout.write(sst);
                fout.close();
                Log.i("Grabado", "agrego 1 lineas");
                // finish returns to MainActivity only after the line is written. A write failure
                // is shown, and the activity stays open.
                finish();
            } else {
                // When the file does not exist, it is created with the record as its only line and
                // no break.
                OutputStreamWriter fout =
                        new OutputStreamWriter(
                                openFileOutput("altatosend.txt", Context.MODE_PRIVATE));
                fout.write(sst);
                fout.close();
                Log.i("Grabado", "Crea archivo 2");
                finish();
            }
        }catch (Exception ex) {
            // A write failure shows a toast and leaves the activity open.
            Toast.makeText(this, getResources().getString(R.string.errorgraba), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Linear search for an exact, case-sensitive name match. An empty list gives false.
     */
    private boolean existe(String[] archives, String archBuscado) {
        for(int f=0; f<archives.length; f++)
            if (archBuscado.equals(archives[f]))
                return true;
        return false;
    }
    /**
     * Reads the start time that editprefe saved under "tienon".
     */
    private void cargarprefe(){
        SharedPreferences sp = getSharedPreferences("lastprefe",MODE_PRIVATE );
        String sdt = sp.getString("tienon","");
        try {
            // An empty or unreadable value throws ParseException, which leaves dton as it was.
            // Format and parse use the same pattern and the default time zone, so a saved value
            // reads back as the same instant.
            dton=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(sdt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"Desperto a las "+sdt);
    }
    /**
     * Called from onPause. It saves only after a start has set ton.
     */
    private void editprefe(){
        // Sin hora de inicio no hay nada que guardar
        if (ton == null) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The 'Z' is a literal letter in this pattern, so the text holds local time.
        String sdt = sdf.format(ton);
        Log.i(TAG,"Se durmio a las "+sdt);
        SharedPreferences preferences = getSharedPreferences("lastprefe",MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tienon",sdt);
        // commit writes at once and blocks until done, so the value is stored before onPause
        // returns.
        editor.commit();
    }
    /* Dialogo para capturar quien recibe */
    void dialogoRecibe() {
        // setCancelable(false) below means the dialog closes only through OK or Cancel.
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        final View textEntryView = factory.inflate(R.layout.recibe, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText etRecibe = textEntryView.findViewById(R.id.etRecibe);
        alertDialogBuilder.setView(textEntryView);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK hides the save panel again and sends. Cancel only closes the
                                // dialog, so with the panel already hidden no record is sent.
                                llguarda.setVisibility(View.INVISIBLE);

                                Log.i(TAG, "Recibe: "+ etRecibe.getText().toString());
                                Log.i(TAG,"insertando"+resid);
                                Log.i(TAG,"Ubicacion"+Lati+Longi);
                                // The resid fields are separated by "¡". Index 0 is the order
                                // number, 1 the suborder and 4 the client, so a resid of fewer
                                // than five fields sends nothing.
                                String[] valores_recuperados = resid.split("¡");
                                // recibe takes the typed name even when resid has too few fields
                                // and nothing is sent.
                                recibe=etRecibe.getText().toString();
                                if (valores_recuperados.length>4) {
                                    cliente.setText(valores_recuperados[4].trim());
                                    subo.setText(valores_recuperados[1].trim());
                                    // Norden is kept in a field because the note update in
                                    // onPostExecute sends it again.
                                    Norden=valores_recuperados[0].trim();
                                    // This request sends idservicio, not idser, and marks the
                                    // origin "Residen".
                                    hiloconexion.execute(INSERT, "3", codigof.getText().toString(), Norden, subo.getText().toString(),
                                            valores_recuperados[4].trim(), idservicio, oper, hoy, "Electro", lastcont, Lati, Longi, recibe, "PinAMA", "FechaPin", "Residen");

                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // Cancel sends nothing.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.create().show();    }
    /**
     * Set only by the origen 3 dialog and read by the note update request.
     */
    String Norden;
    @Override
    public void finish() {
        // Each call to finish first opens MainActivity and then closes this screen. That includes
        // the calls after a successful send and after a local save.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        super.finish();
    }
    /* Manejo del web service*/
    public class ObtenerWebService extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... cadena) {
            // cadena[0] is the URL and cadena[1] picks the request: "3" inserts the order, "4"
            // updates the note, and anything else returns null. The result string goes to
            // onPostExecute.
            String devu="";
            if (cadena[1] == "3") {
                // Valor devuelto si ocurre un error de conexion o de lectura
                devu = "2";
                String link = cadena[0];
                Log.i(TAG, "Insert Orden San " + link);
                try {
                    URL url = new URL(link);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.connect();
                    // cadena[2] to cadena[16] map in order to these JSON keys, so callers must
                    // pass all 17 arguments.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("franquicia",cadena[2]);
                    jsonParam.put("orden",cadena[3]);
                    jsonParam.put("suborden",cadena[4]);
                    jsonParam.put("pseudocliente",cadena[5]);
                    jsonParam.put("claveservicio",cadena[6]);
                    jsonParam.put("numoper",cadena[7]);
                    jsonParam.put("fechaarriv",cadena[8]);
                    jsonParam.put("idmaquina",cadena[9]);
                    jsonParam.put("tiempo",cadena[10]);
                    jsonParam.put("latitud",cadena[11]);
                    jsonParam.put("longitud",cadena[12]);
                    jsonParam.put("recibe",cadena[13]);
                    jsonParam.put("pinama",cadena[14]);
                    jsonParam.put("fechpin",cadena[15]);
                    jsonParam.put("origen",cadena[16]);
                    // The JSON body is written as UTF-8. getResponseCode below then sends the
                    // request and waits for the status.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonParam.toString());
                    writer.flush();
                    writer.close();

                    int responseCode = conn.getResponseCode();
                    StringBuilder result2 = new StringBuilder();
                    String estado="";
                    // Only status 200 reads the body. Any other status returns "", which
                    // onPostExecute treats as a failure and queues.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line = "";
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            result2.append(line);
                        }
                        br.close();
                        // The body must be a JSON object with an "estado" key. A missing key
                        // throws JSONException, which leaves devu at "2".
                        JSONObject respuesta = new JSONObject(result2.toString());
                        String estado2 = respuesta.getString("estado");
                        // The estado text becomes the result, so {"estado":"1"} gives "1", the
                        // only value that onPostExecute counts as success.
                        if (estado2 == "1") {
                            estado = "1";
                        } else if (estado2 == "2") {
                            estado = "2";
                        }else{
                            estado = estado2;
                        }
                        Log.i(TAG,"Respuesta Ins "+estado);
                        devu = estado;
                    } else {
                        devu = "";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.i(TAG, "Error Formet "+e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "Error IO "+e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i(TAG, "Error JSON "+e.getMessage());
                }
            }else if(cadena[1]=="4"){
                Log.i(TAG, "update "+cadena[0]);
                try {
                    URL urlc = new URL(cadena[0]);
                    HttpURLConnection conn = (HttpURLConnection) urlc.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.connect();

                    // Creamos el objeto json que contendrá los datos como valores
                    String saarm="";
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("franq",cadena[2]);
                    jsonParam.put("orden",cadena[3]);
                    jsonParam.put("suborden",cadena[4]);
                    jsonParam.put("recibe",cadena[5]);
                    jsonParam.put("hoy",cadena[6]);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonParam.toString());
                    writer.flush();
                    writer.close();
                    int responseCode = conn.getResponseCode();
                    StringBuilder result2 = new StringBuilder();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line = "";
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            result2.append(line);
                        }
                        br.close();
                        JSONObject respuesta = new JSONObject(result2.toString());
                        String estado = respuesta.getString("estado");
                        saarm = estado;
                        // Maps estado "1" and "2" to readable messages and passes any other value
                        // through. An exception leaves devu at "", and a status other than 200
                        // also returns "".
                        if ("1".equals(estado)) {
                            saarm = "Nota Actualizada correctamente";
                        } else if ("2".equals(estado)) {
                            saarm = "La Nota no pudo actualizar";
                        }
                        devu=saarm;
                    } else {
                        devu="";
                    }
                }
                catch(MalformedURLException e1)
                { e1.printStackTrace(); }
                catch(IOException e1)
                { e1.printStackTrace(); }
                catch(JSONException e1)
                { e1.printStackTrace(); }
            }else{
                // An unknown mode ends here with null and opens no connection.
                return null;
            }
            return devu;
        }
        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }
        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG,"devuelve :"+result);

            // After an insert only "1" counts as success. Any other result, including "" and "2",
            // queues the record.
            if (hilo==3) {
                if(result.equals("1")) {
                    Toast.makeText(Control.this, "Registro de actividad actualizado", Toast.LENGTH_SHORT).show();
                    /* Si la orden vino de residentes entonces actualiza */
                    if (origen==3) {
                        Log.i(TAG, "Update " + codigof.getText().toString() + Norden + " " + subo.getText().toString() + " " + recibe + " " + hoy);
                        hilo=4;
                        hiloconexion = new ObtenerWebService();
                        hiloconexion.execute(UPDATE, "4", codigof.getText().toString(), Norden, subo.getText().toString(), recibe, hoy);
                    }else {
                        finish();
                    }
                }else{
                    // guardapila writes the line and then finishes. If the write fails, the screen
                    // stays open.
                    Toast.makeText(Control.this, "Registro de actividad en espera", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "iniciando pila");
                    guardapila();
                }
            }else if(hilo==4){
                // The screen closes whatever the update returns, and a failed note update is not
                // queued.
                Log.i(TAG, "Intro orden Intra Actualizada" + result);
                finish();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }
}
