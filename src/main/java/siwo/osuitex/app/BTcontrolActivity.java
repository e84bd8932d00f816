/*
 * Runs a timed work session for one service order and then records it. The order details arrive as
 * intent extras, and the start, pause and stop buttons drive a millisecond counter on a background
 * thread. Stopping computes the elapsed time minus the accumulated pause time and shows a save
 * bar. Dragging that bar to 255 either posts the record as JSON through ObtenerWebService or, for
 * origen 3, first asks in a dialog who received the work. An insert answer of "1" with origen 3
 * chains a note update; any other insert answer appends the record to the local file
 * altatosend.txt. The activity also tracks a serial Bluetooth link through SerialService and the
 * connected state, and every finish opens MainActivity.
 */
package siwo.osuitex.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

public class BTcontrolActivity extends AppCompatActivity implements ServiceConnection, SerialListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    /**
     * Link state: connect sets Pending, onSerialConnect sets True, and disconnect sets False; send
     * refuses to write unless it is True.
     */
    private Connected connected = Connected.False;
    private SerialService service;
    /**
     * Lets onResume call connect only the first time it runs with a non-null service.
     */
    private boolean initialStart = true;
    private boolean hexEnabled = false;
    /**
     * True when the last received text fragment ended with CR, so a leading LF in the next
     * fragment can be merged with it.
     */
    private boolean pendingNewline = false;
    /**
     * Appended to every message that send writes; receive also collapses CRLF to LF only while
     * this is exactly "\r\n".
     */
    private String newline = "\r\n";
    private static final String TAG = "BTcontrolActivity";
    private String deviceAddress;
    /**
     * lastcont holds the hh:mm:ss elapsed time produced by parar, and it is sent as the tiempo
     * field; recibe starts as "NA" until the receive dialog replaces it.
     */
    String onoff,tstart,tstop,lastcont,claveu, teluser,tipo,tempofor,tamasel,teamuser,pdc,Lati,Longi,idser,resid,oper,recibe,Norden;
    /**
     * IsRun and IsPause form the button state machine; awake is set by onPause and cleared by
     * onResume so onResume can tell that it follows a pause.
     */
    Boolean IsPause=false,IsRun,IsStop,workok,awake,ontraspau,terminado,fueparado;
    /**
     * dton is the reference start for elapsed time, tpau and tdespau bound one user pause, and
     * tonpau marks when the activity last left the foreground.
     */
    Date ton,toff,tpau,tdespau,tonres,tonpau;
    /**
     * totpau sums user pause lengths in milliseconds; tdead is the number of seconds spent in the
     * background.
     */
    long diff,difpau,totpau,ltime,tdead;
    private TextView receiveText;
    TextView cliente,subo,codigof,operador,fechah,labor,wtiempo,mensaje,tiemterm,menfin,etiquetasup;
    ImageButton btnSendOn,btnSendOff,btnSendPau;
    /**
     * hilo tells onPostExecute which request finished: 3 for the order insert, 4 for the note
     * update. avance and dif hold seek bar progress values.
     */
    Integer hilo,dif,avance,inicio;
    LinearLayout opera,llguarda;
    SeekBar guarda;
    String idservicio,hoy,fhoy;
    Integer count =1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * counting thread update views on the UI thread.
     */
    Handler h = new Handler();
    /**
     * mili, seg and minut are written by the crono thread, read by the runnables it posts, and
     * reset to zero by the stop button.
     */
    int mili = 0;
    int seg = 0;
    int minut = 0;
    /**
     * volatile so that changes made by the button handlers on the UI thread are seen by the crono
     * loop.
     */
    volatile Boolean isOn = false;
    Integer origen;
    Date dton;
    private TextUtil.HexWatcher hexWatcher;
    /**
     * Both base URLs are read from system properties once per activity instance, with the shown
     * defaults when the properties are unset.
     */
    String IP = System.getProperty("osuitex.orders.url", "https://api.example/ocore/osuiteprime/");
    String IP2 = System.getProperty("osuitex.notes.url", "https://api.example/intra2");
    /**
     * Built during construction from IP and IP2, so setting the properties after the activity
     * exists has no effect on these endpoints.
     */
    String INSERT=IP+"/dataprime/insertar_orden.php";
    String UPDATE=IP2+"/registro/php/actualizar_nota.php";
    /**
     * An AsyncTask can execute only once, so a new instance is made for each request; the receive
     * dialog uses the instance made just before it opens.
     */
    ObtenerWebService hiloconexion;
    /**
     * pgmax is the order time in seconds from the extras; the stop button copies it into count.
     */
    int pgmax,propau, promas;
    /**
     * mytempoNum is that same time as a long; myTimerpau copies ltime when the activity pauses
     * during a run.
     */
    long mytempoNum , myTimerpau;
    /**
     * Filled by extras.getInt, which yields 0 when the "tiempo" key is absent.
     */
    Integer tres;

    /**
     * Binds the views, sets the buttons to their initial state, loads the order from the extras,
     * formats the planned time, and starts the crono thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btcontrol);
        
        Log.i("datos","Conectado a  :");
        btnSendOn=findViewById(R.id.btnSendOn);
        btnSendOff=findViewById(R.id.btnSendOff);
        btnSendPau=findViewById(R.id.btnSendPause);
        opera=findViewById(R.id.llOperacion);
        llguarda=findViewById(R.id.llBTCntrSave);
        codigof=findViewById(R.id.etBTfrancode);
        operador=findViewById(R.id.etBTopername);
        fechah=findViewById(R.id.etBTFechaOrden);
        cliente=findViewById(R.id.etBTCliente);
        subo=findViewById(R.id.etBTHabita);
        labor=findViewById(R.id.etBTlabor);
        wtiempo=findViewById(R.id.etBTtiempo);
        mensaje=findViewById(R.id.tvMensajes);
        tiemterm=findViewById(R.id.tvTermTemp);
        menfin=findViewById(R.id.tvMensFin);
        etiquetasup=findViewById(R.id.etBTSuplabel);
        guarda=findViewById(R.id.skbBTCtrlGraba);
        tamasel="";
        recibe="NA";
        Norden="";

        avance=1;
        inicio=1;
        dif=0;
        // fhoy and hoy use the same pattern; hoy is sent as the arrival date and fhoy as the date
        // of the note update.
        fhoy=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        Toolbar miactionbar =  findViewById(R.id.customtoolbar);
        setSupportActionBar(miactionbar);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date = new Date();
        hoy =dateFormat.format(date);
        // editprefe stores ton on every onPause; the start button replaces it with the run's start
        // time.
        ton=new Date(System.currentTimeMillis());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        guarda.setOnSeekBarChangeListener(this);
        btnSendOn.setOnClickListener(this);
        btnSendOff.setOnClickListener(this);
        btnSendPau.setOnClickListener(this);
        opera.setVisibility(View.VISIBLE);
        // The save bar stays hidden until parar shows it after a stop.
        llguarda.setVisibility(View.INVISIBLE);
        IsStop=false;
        IsRun=false;
        IsPause=false;
        workok=false;
        terminado=false;
        fueparado=false;
        awake=false;
        ontraspau=false;
        tdead=0;
        // Initially only start and stop are enabled, so pause cannot be pressed before a run
        // begins.
        btnSendOn.setEnabled(true);
        btnSendPau.setEnabled(false);
        btnSendOff.setEnabled(true);
        btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
        fechah.setText(hoy);
        tiemterm.setText("");
        menfin.setText("");
        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            codigof.setText(extras.getString("franqcode"));
            operador.setText(extras.getString("usuario"));
            oper=extras.getString("claveu");
            cliente.setText(extras.getString("hotel"));
            subo.setText(extras.getString("room"));
            // getInt returns 0 when the key is missing, so tres is never null after this line.
            tres =extras.getInt("tiempo");
            claveu=extras.getString("claveu");
            teluser=extras.getString("telu");
            tipo=extras.getString("tipo");
            teamuser=extras.getString("teamuser");
            pdc=extras.getString("pdc");
            Lati=extras.getString("lat");
            Longi=extras.getString("lon");
            labor.setText(extras.getString("deta"));
            origen=extras.getInt("origen");
            resid= extras.getString("resid","");
            idser= extras.getString("idser","");
            mytempoNum=0;
            Log.i("datos","BT Recibe"+tipo+labor.getText().toString()+"--"+tres+tipo+pdc+" ID "+idser);
            try {
                // The int goes through a string to a long; a parse failure is swallowed and leaves
                // 0. With tres 3725, pgmax becomes 3725 and CalcularTiempo yields "01:02:05".
                mytempoNum = Long.parseLong(String.valueOf(tres));//tempo que viene desde la nota
                pgmax=(int)mytempoNum;
                Log.i(TAG,"Tiempo para progress :" +String.valueOf(pgmax));
            } catch(NumberFormatException nfe) {
            }
            CalcularTiempo(mytempoNum);
            wtiempo.setText(tempofor);
            // Takes the first three characters of the detail text, so the detail must have at
            // least three characters or substring throws.
            idservicio=tipo+labor.getText().toString().substring(0,3);
        }
        ltime=0;
        tipo.equals("San");
        // Runs until onDestroy interrupts it and counts only while isOn is true. Every tick
        // goes through h, so the TextView is changed on the UI thread.
        crono= new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    if(isOn) {
                        try {
                            // Each pass sleeps about 1 ms and counts exactly one millisecond, so
                            // 1000 passes raise seg by one and 60 seconds raise minut; time spent
                            // outside the sleep is not counted.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep ends the thread; an interrupt while
                            // isOn is false is caught by the loop condition.
                            return;
                        }
                        mili++;
                        if (mili == 1000) {
                            seg++;
                            mili = 0;
                        }
                        if (seg == 60) {
                            minut++;
                            seg = 0;
                        }
                        // One runnable is posted per tick, and it reads mili when it runs, so the
                        // displayed value can be newer than the tick that posted it.
                        h.post(new Runnable() {
                            public void run() {
                                String milirun = "";
                                // Pads to three digits: 7 shows as "007", 42 as "042" and 512 as
                                // "512".
                                if (mili < 10) {
                                    milirun = "00" + mili;
                                } else if (mili < 100) {
                                    milirun = "0" + mili;
                                } else {
                                    milirun = "" + mili;
                                }
                                tiemterm.setText("" + milirun);
                            }
                        });
                    }
                }
            }
        });
        crono.start();
    }

    Thread crono;


    /**
     * Reattaches this activity as the serial listener when a service reference exists; otherwise
     * it only starts SerialService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("datos","Terminal on Start: "+service);
        if(service != null)
            service.attach(this);
        else
            startService(new Intent(this, SerialService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores dton from preferences before the background-time check below.
        cargarprefe();
        // Applies only after onPause when the run was not user-paused. Leaving at 10:00:00 and
        // returning at 10:00:45 gives tdead 45, which is added to count.
        if(awake&&!IsPause){
            tonres=new Date(System.currentTimeMillis());
            tdead=(tonres.getTime()-tonpau.getTime())/1000;
            count=count+(int)tdead;
            ltime=0;
            // lpau is computed only for the log line.
            long lpau=(myTimerpau-tdead)*1000;
            Log.i(TAG,"+++++Tiempo muerto :"+tdead+"tiempo al pausar"+myTimerpau+"Contador en :"+count+lpau);
            opera.setVisibility(View.VISIBLE);
        }
        awake=false;
        // initialStart is cleared before connect runs, so later resumes never reconnect.
        if(initialStart && service != null) {
            initialStart = false;
            runOnUiThread(this::connect);
            Log.i("datos","Terminal on Resume: ");
        }
    }
    @Override
    public void onStop() {
        // During a configuration change the service stays attached, so callbacks are not lost
        // while the activity is recreated.
        if(service != null && !isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    /**
     * Saves ton first, then records the pause time and counters that onResume uses to compute
     * background time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        editprefe();
        awake=true;
        // A user pause already has its own timestamps in tpau, so the background snapshot is taken
        // only while not user-paused.
        if(!IsPause){
            tonpau=new Date(System.currentTimeMillis());
            tdead=0;
            propau=count;
            myTimerpau=ltime;
            Log.i(TAG,"++++En pausa  a las :"+tonpau+" Timer en "+ ltime+" Contador en "+count);

        }
    }

    @Override
    protected void onDestroy() {
        // Closes the serial connection before the service is stopped; super.onDestroy comes last,
        // once.
        if (connected != Connected.False)
            disconnect();
        // Stopping the service after disconnect ends the link; the interrupt ends the crono loop
        // so the thread does not outlive the activity.
        stopService(new Intent(this, SerialService.class));
        crono.interrupt();
        super.onDestroy();
    }

    private void connect() {
        Log.i("datos","Terminal Conect: ");
        try {
            // Any exception, including a device address the adapter rejects, goes to
            // onSerialConnectError, which reports it and resets the state.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            status("connecting...");
            connected = Connected.Pending;
            SerialSocket socket = new SerialSocket(this, device);
            service.connect(socket);
        } catch (Exception e) {
            onSerialConnectError(e);
        }

    }

    private void disconnect() {
        Log.i("datos","Terminal disconect: ");
        // The state becomes False before the service is told to disconnect, so send already
        // rejects writes during the teardown.
        connected = Connected.False;
        service.disconnect();
    }


    private void displayData(String data)
    {
    }

    private void makeChange()
    {
    }

    /**
     * Appends str plus a newline to receiveText, colored with colorStatusText for the whole span.
     */
    private void status(String str) {
        SpannableStringBuilder spn = new SpannableStringBuilder(str+'\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    /**
     * Drives the run state machine: start begins a run, stop ends it from any state, and pause
     * toggles between paused and running.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendOn:
                // A second start press while running is ignored.
                if(!IsRun)
                {
                    // Saves current date and time into a string variable using a specific formatting
                    tstart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    ton=new Date(System.currentTimeMillis());
                    dton=ton;
                    diff=0;
                    // onoff is "+" when the order time is 1, otherwise the time followed by ";",
                    // for example "1800;" for tres 1800.
                    if(tres==1)
                    {
                        onoff="+";
                    }else{
                        onoff=tres+";";
                    }
                    Log.i("datos","Encendido a las :"+tstart+ton);
                    tonpau=new Date(System.currentTimeMillis());
                    makeChange();
                    IsRun=true;
                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause3));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
                    btnSendOn.setEnabled(false);
                    btnSendPau.setEnabled(true);
                    btnSendOff.setEnabled(true);
                    // Counters and totpau restart at zero, so pauses from a previous run are not
                    // subtracted from this one.
                    count=0;
                    promas=(int)mytempoNum;
                    terminado=false;
                    workok=true;
                    fueparado=false;
                    totpau=0;
                    mensaje.setText("T R A B A J A N D O");
                    llguarda.setVisibility(View.INVISIBLE);
                    menfin.setText("");
                    isOn=true;
                }
                break;

            case R.id.btnSendOff:
                {
                    // Stop runs in any state, even before start; parar then measures from the dton
                    // loaded from preferences or from the previous stop.
                    onoff="-";
                    count=pgmax;
                    Log.i("datos",onoff);
                    makeChange();
                    IsRun=false;
                    IsPause=false;
                    mensaje.setText("T E R M I N A D O");
                    isOn=false;
                    // The counter fields are cleared before parar, and dton is reset afterwards,
                    // so a stop without a new start measures from this moment.
                    mili = 0;
                    seg = 0;
                    minut = 0;
                    parar();
                    dton=new Date();
                    break;
                }

            case R.id.btnSendPause:
                // When not running, this branch resumes the run; the pause button is disabled
                // before a start and after a stop, so the else branch follows a pause.
                if(IsRun)
                {
                    tpau=new Date(System.currentTimeMillis());
                    Log.i("datos","Pausa a las :"+tpau);
                    Log.i("datos","=");
                    makeChange();
                    IsRun=false;
                    IsPause=true;
                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause1));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff3));
                    // Stop is disabled while paused, so a run cannot end with an open pause
                    // missing from totpau.
                    btnSendOff.setEnabled(false);
                    mensaje.setText("E N   P A U S A");
                    isOn=false;
                }else
                {
                    tdespau=new Date(System.currentTimeMillis());
                    // Adds this pause's length in milliseconds: pauses of 30 s and 15 s leave
                    // totpau at 45000.
                    difpau=tdespau.getTime()-tpau.getTime();
                    totpau=totpau+difpau;
                    Log.i("datos","Despausa a las :"+tdespau+difpau+"acumulado : "+totpau);
                    Log.i("datos","*");
                    makeChange();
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
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_firmas, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Settings closes the screen, and the finish override then opens MainActivity.
            case R.id.action_settings:
                finish();
                return true;
            // The connect item is consumed without any action.
            case R.id.menu_connect:
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, pads each part below 10 with a
     * leading zero, stores the text in tempofor and returns it. Input 125 gives "00:02:05"; 360000
     * gives "100:00:00".
     */
    private String CalcularTiempo(long Tunad)
    {
        long hora=0,minutos=0,segundos=0;
        String horario="",segstr="",minstr="",horstr="";
        hora=Tunad / 3600;
        minutos=(Tunad-hora*3600)/60;
        segundos=Tunad-(hora*3600+minutos*60);
        if(hora < 10)
        {
            horstr="0"+hora;
        }else
        {
            horstr=String.valueOf(hora);
        }
        if(minutos < 10)
        {
            minstr="0"+minutos;
        }else{
            minstr=String.valueOf(minutos);
        }
        if(segundos < 10)
        {
            segstr="0"+segundos;
        }else
        {
            segstr=String.valueOf(segundos);
        }
        horario=horstr+":"+minstr+":"+segstr;
        return tempofor=horario;

    }

    /**
     * Computes the net run time as stop time minus dton minus totpau and shows it in menfin. A
     * start at 10:00:00, a stop at 10:20:30 and 45 s of pauses give 1230 - 45 = 1185 seconds,
     * shown as "00:19:45".
     */
    private void parar() {
        fueparado = true;
        try {
            tstop = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            toff = new Date(System.currentTimeMillis());
            diff = toff.getTime() - dton.getTime();
            // Both divisions are on longs before widening to double, so fractional seconds are
            // dropped first.
            double seconds = diff / 1000;
            double pausa = totpau / 1000;
            double difa = seconds - pausa;
            CalcularTiempo((long) difa);
            String tl = this.tempofor;
            llguarda.setVisibility(View.VISIBLE);
            menfin.setText(tl);
            Log.i("datos", "Apagadoo a las :" + tstop + toff+"di "+tl);
            btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon1));
            btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff2));
            btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause2));
            btnSendOn.setEnabled(true);
            btnSendPau.setEnabled(false);
            btnSendOff.setEnabled(true);
            // lastcont is the value later sent as the tiempo field and written to the file record.
            lastcont = tl;
            workok = false;
        } catch (Exception e)
        {
            Log.i("datos", "Error al parar :" + e.getMessage());
        }
    }

    private void updateConnectionState(int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    /**
     * Tracks the live position of the save bar during the drag.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        avance=progress;
    }

    /**
     * Every new touch resets the bar and avance to zero, so a save needs the thumb to be at 255
     * when it is released.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        guarda.setProgress(0);
        avance=0;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        dif = guarda.getProgress();
        boolean guardar;
        // Both the last progress callback and the final position must equal 255; a release
        // anywhere else does nothing.
        guardar=(avance==255)&(dif==255);
        if(guardar)
        {
            llguarda.setVisibility(View.INVISIBLE);
            // These strings are used only for logging.
            String parte1=codigof.getText().toString()+" Origen "+origen+" Cuarto"+subo.getText().toString()+" ";
            String parte2=cliente.getText().toString()+" ID Ser "+idser+" Operador "+oper+" Arrivo"+hoy;
            String parte3="tiempo :"+lastcont+"/LA "+Lati+"/LO "+Longi;
            String parte4="/"+recibe;

            if(origen!=3)
            {
                Log.i("datos","Insertando "+parte1+parte2+parte3+parte4);
            }
            // hilo is set before the request so onPostExecute takes the insert branch.
            hilo=3;
            hiloconexion=new ObtenerWebService();

            // origen 1 sends the label "On Line" and origen 2 "Off Line" in the origen field, and
            // pdc goes in the orden slot. origen 3 opens the receive dialog instead, and any other
            // value only hides the bar.
            if(origen==1||origen==2)
            {
                if(origen==1)
                {
                    hiloconexion.execute(INSERT,"3",codigof.getText().toString(),pdc,subo.getText().toString(),cliente.getText().toString(),idser,oper,hoy,"mDeviceName",lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","On Line");
                }else{
                    hiloconexion.execute(INSERT,"3",codigof.getText().toString(),pdc,subo.getText().toString(),cliente.getText().toString(),idser,oper,hoy,"mDeviceName",lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","Off Line");
                }

            }else
            {
                if(origen==3)
                {
                    Log.i("datos","Solicito Recibe ");
                    dialogoRecibe();
                }
            }
        }
    }

    /**
     * Drops the reference so later lifecycle methods skip attach, detach and connect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /*
     * Serial + UI
     */
    @Override
    public void onSerialConnect()
    {
        status("connected");
        connected = Connected.True;
    }

    /**
     * A failed connect resets the state to False and disconnects the service as well.
     */
    @Override
    public void onSerialConnectError(Exception e)
    {
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data)
    {
        receive(data);
    }

    /**
     * Handles a lost link and write failures from send the same way: it reports and disconnects.
     */
    @Override
    public void onSerialIoError(Exception e)
    {
        status("connection lost: " + e.getMessage());
        disconnect();
    }

    private enum Connected { False, Pending, True }

    /*
     * Serial
     */
    private void send(String onoff)
    {
        if(connected != Connected.True)
        {
            Toast.makeText(this, "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String msg;
            byte[] data;
            // In hex mode onoff is read as hex text, the newline bytes are added in hex, and the
            // whole string is parsed back into the bytes to send.
            if(hexEnabled) {
                StringBuilder sb = new StringBuilder();
                TextUtil.toHexString(sb, TextUtil.fromHexString(onoff));
                TextUtil.toHexString(sb, newline.getBytes());
                msg = sb.toString();
                data = TextUtil.fromHexString(msg);
            } else {
                msg = onoff;
                data = (onoff + newline).getBytes();
            }
            SpannableStringBuilder spn = new SpannableStringBuilder(msg+'\n');
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiveText.append(spn);
            service.write(data);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Shows incoming bytes, either as hex lines or as text decoded with the platform's default
     * charset.
     */
    private void receive(byte[] data)
    {
        if(hexEnabled)
        {
            receiveText.append(TextUtil.toHexString(data) + '\n');
        }
        else
        {
            String msg = new String(data);
            // CR and LF are merged only when the newline setting is CRLF and the fragment is not
            // empty, which also keeps the charAt calls below in range.
            if(newline.equals("\r\n") && msg.length() > 0) {
                // don't show CR as ^M if directly before LF
                msg = msg.replace("\r\n", "\n");
                // special handling if CR and LF come in separate fragments
                if (pendingNewline && msg.charAt(0) == '\n') {
                    Editable edt = receiveText.getEditableText();
                    // Removes the last two displayed characters, left by the previous fragment's
                    // trailing CR, so that CR and this LF appear as a single line break.
                    if (edt != null && edt.length() > 1)
                        edt.replace(edt.length() - 2, edt.length(), "");
                }
                // Remembers a trailing CR so the next fragment can complete the pair.
                pendingNewline = msg.charAt(msg.length() - 1) == '\r';
            }
            receiveText.append(TextUtil.toCaretString(msg, newline.length() != 0));
        }
    }

    /*
     * guarda orden en pila
     */
    private void guardapila()
    {
        String parte1=codigof.getText().toString()+";"+pdc+";"+subo.getText().toString()+";"+cliente.getText().toString()+";"+idser+";"+oper+";"+hoy+";mDeviceName;"+lastcont+";"+Lati+";"+Longi+";"+recibe+";PinAMA;FechaPin;Off Line";
        // fileList returns only this app's private files; the name check decides between appending
        // and creating the file.
        String []archivos= fileList();
        Log.i("Grabado","%%%%%%Cuerpo"+parte1);
        OutputStreamWriter salida;
        boolean archivo=existe(archivos,"altatosend.txt");
        try
        {
            if(archivo)
            {
                // Appending puts the line separator before the record, so the file never ends with
                // a newline. Both branches call finish, which opens MainActivity. If the write
                // throws, the activity stays open and the error is shown.
                salida = new OutputStreamWriter(openFileOutput("altatosend.txt", Activity.MODE_APPEND));
                salida.append("\r\n");
                salida.write(parte1);
                salida.close();
                Log.i("Grabado", "agrego 1 lineas");
                this.finish();
            }else
            {
                salida = new OutputStreamWriter(openFileOutput("altatosend.txt", Activity.MODE_PRIVATE));
                salida.write(parte1);
                salida.close();
                Log.i("Grabado", "Crea archivo 2");
                this.finish();
            }
        } catch (Exception ex)
        {
            Toast.makeText(this, getResources().getString(R.string.errorgraba), Toast.LENGTH_LONG).show();
        }
    }
    //verifica existencia de Pila rezagada
    private boolean existe(String archivo [],String arcbusca)
    {
        int i;
        for (i=0;i<archivo.length;i++)
        {
            if(arcbusca.equals(archivo[i]))
                return true;
        }
        return false;
    }
//toma tiempo guardado
    private void cargarprefe()
    {
        SharedPreferences lastpref= getSharedPreferences("lastprefe", Context.MODE_PRIVATE);
        String tiecroff=lastpref.getString("tienon","");
        try {
            // Both methods use the same pattern with a literal 'Z' and the default time zone, so
            // the local time that was written is read back unchanged.
            dton = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(tiecroff);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i("datos","Desperto a las "+tiecroff);
    }
    //gurda tiempo
    private void editprefe()
    {
        String fechath=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(ton);
        Log.i("datos","Se durmio a las "+fechath);
        SharedPreferences lastpref=getSharedPreferences("lastprefe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=lastpref.edit();
        editor.putString("tienon",fechath);
        editor.commit();
    }

    /**
     * Shows a non-cancelable dialog asking for the receiver's name, then sends the order using
     * fields taken from resid.
     */
    void dialogoRecibe()
    {
        final LayoutInflater factory=LayoutInflater.from(getApplicationContext());
        final View textEntry=factory.inflate(R.layout.recibe,null);
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        dialog.setView(textEntry);
        final EditText etRecibe=textEntry.findViewById(R.id.etRecibe);
        dialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                llguarda.setVisibility(View.INVISIBLE);
                Log.i("datos","Recibe: "+etRecibe.getText().toString());
                Log.i("datos","insertando"+resid);
                // resid is split on "¡". Field 0 is the order, 1 the sub-order, 4 the client shown
                // on screen and 5 the client sent to the server; with fewer fields nothing is sent.
                String []parte1=resid.split("¡");
                recibe=etRecibe.getText().toString();
                if(parte1.length>5)
                {
                    cliente.setText(parte1[4].trim());
                    subo.setText(parte1[1].trim());
                    Norden=parte1[0].trim();
                    // Executes the instance made in onStopTrackingTouch with hilo already 3, and
                    // Norden stays set for the note update in onPostExecute.
                    hiloconexion.execute(INSERT,"3",codigof.getText().toString(),Norden,subo.getText().toString(),parte1[5].trim(),idser,oper,hoy,"mDeviceName",lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","Residencial");
                }
            }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog only; the save bar stays hidden and nothing is
                        // sent or queued.
                        dialog.cancel();
                    }
                });
        AlertDialog alert=dialog.create();
        alert.show();
    }

    @Override
    public void finish() {
        startActivity(new Intent(this, MainActivity.class));
        super.finish();
    }

    /**
     * Posts JSON to the URL in params[0]. params[1] selects an order insert ("3") or a note update
     * ("4"), and the remaining params map by position onto the JSON keys.
     */
    public class ObtenerWebService extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {

            String cadena=params[0];
            URL url = null;
            String devuelve="";
            if(params[1]=="3") {
                Log.i("datos","Insert Orden "+cadena);
                // Starts as "2", so an exception returns "2" and a non-200 reply returns "", both
                // of which onPostExecute treats as failure and queues the record.
                devuelve = "2";
                try {
                    url = new URL(cadena);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.connect();
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("franquicia", params[2]);
                    jsonParam.put("orden", params[3]);
                    jsonParam.put("suborden", params[4]);
                    jsonParam.put("pseudocliente", params[5]);
                    jsonParam.put("claveservicio", params[6]);
                    jsonParam.put("numoper", params[7]);
                    jsonParam.put("fechaarriv", params[8]);
                    jsonParam.put("idmaquina", params[9]);
                    jsonParam.put("tiempo", params[10]);
                    jsonParam.put("latitud", params[11]);
                    jsonParam.put("longitud", params[12]);
                    jsonParam.put("recibe", params[13]);
                    jsonParam.put("pinama", params[14]);
                    jsonParam.put("fechpin", params[15]);
                    jsonParam.put("origen", params[16]);
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonParam.toString());
                    writer.flush();
                    writer.close();
                    int HttpResult = urlConnection.getResponseCode(); //Status Code: 200 || Status Code : 404
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line = "";
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        JSONObject jsonresp = new JSONObject(sb.toString());
                        // The server's estado is returned as it is; the comparisons below leave
                        // the value unchanged.
                        devuelve = jsonresp.getString("estado");
                        if (devuelve == "1") {
                            devuelve = "1";

                        } else {
                            if (devuelve == "2") {
                                devuelve = "2";
                            }
                        }
                        Log.i("datos", "devuelve" + devuelve);


                    } else {
                        devuelve = "";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error Formet " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error IO " + e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error JSON " + e.getMessage());
                }
                return devuelve;
            }else
            {
                // The update returns a readable message, or "" when the reply is not 200 or estado
                // is neither "1" nor "2"; onPostExecute with hilo 4 finishes whatever the message
                // is.
                if(params[1]=="4") {
                    Log.i("datos", "update");
                    try {
                        url = new URL(cadena);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.connect();
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("franq", params[2]);
                        jsonParam.put("orden", params[3]);
                        jsonParam.put("suborden", params[4]);
                        jsonParam.put("recibe", params[5]);
                        jsonParam.put("hoy", params[6]);
                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(jsonParam.toString());
                        writer.flush();
                        writer.close();
                        int HttpResult = urlConnection.getResponseCode(); //Status Code: 200 || Status Code : 404
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            StringBuilder sb = new StringBuilder();
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String line = "";
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                            JSONObject jsonresp = new JSONObject(sb.toString());
                            String estado = jsonresp.getString("estado");
                            if ("1".equals(estado)) {
                                devuelve = "Nota Actualizada correctamente";
                            } else {
                                if ("2".equals(estado)) {
                                    devuelve = "La Nota no pudo actualizar";
                                }
                            }

                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return devuelve;
                }
            // Any other mode returns null without a request.
            return null;
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        @Override
        protected void onPostExecute(String dev) {
            Log.i("datos", "devuelve :" + dev);
            if(hilo==3)
            {
                // On "1", origen 3 chains the note update with Norden and fhoy, and every other
                // origen finishes.
                if(dev.equals("1"))
                {
                    Toast.makeText(BTcontrolActivity.this, "Registro de actividad actualizado", Toast.LENGTH_SHORT).show();
// MANDA LLAMAR EL SEGUNDO
                    if(origen==3) {
                        Log.i("datos", "Update " + codigof.getText().toString() + Norden + " " + subo.getText().toString() + " " + recibe + " " + fhoy);
                        hilo=4;
                        hiloconexion = new ObtenerWebService();
                        hiloconexion.execute(UPDATE, "4", codigof.getText().toString(), Norden, subo.getText().toString(), recibe, fhoy);
                    }else
                    {
                        finish();
                    }
                }else{
                    // Any other result writes the record to altatosend.txt, and guardapila
                    // finishes the activity when the write succeeds.
                    Toast.makeText(BTcontrolActivity.this, "Registro de actividad en espera", Toast.LENGTH_SHORT).show();
                    Log.i("datos", "iniciando pila");
                    guardapila();
                }
            }else{
                if(hilo==4){
                    Log.i("datos", "Intro orden Intra Actualizada"+dev);
                    finish();
                }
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
