/*
 * Runs a timed work session on a Bluetooth serial device and reports it as an order. The fragment
 * binds to SerialService, connects to the address passed in its arguments, and sends one-character
 * commands as the Start, Pause/Resume and Stop buttons are pressed. It measures working time as
 * stop minus start minus accumulated pause time. When the save slider is dragged to the end, an
 * ObtenerWebService task posts the order as JSON. If that insert fails, a line is appended to a
 * local file; for origen 3 a successful insert is followed by an update call, and the hosting
 * activity is closed at the end.
 */
package siwo.osuitex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

/**
 * The fragment is its own service connection, serial listener, click listener and seek-bar
 * listener, so every callback runs on this one instance and works through its shared fields.
 */
public class TerminalFragment extends Fragment implements ServiceConnection, SerialListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    /**
     * The state is False until connect() runs, Pending while the socket opens, and True after
     * onSerialConnect. send() refuses to write in any state other than True, and disconnect()
     * always drops back to False.
     */
    private enum Connected { False, Pending, True }


    /**
     * Most of these come from the fragment arguments in onCreate. resid is split on "¡"; index 0
     * becomes Norden, 1 the sub-room, 4 the client and 5 masdata.
     */
    String operador, claveu, hotel, room, tipo, deta, teluser, teamuser, hoy,masdata,codfranq,clientel,tamasel,recibe,
            resid,fhoy, Norden,foto,tstart,tstop,idservicio;
    /**
     * This holds the formatted worked time ("HH:MM:SS") set by parar(). It is posted as "tiempo"
     * and written into the fallback file.
     */
    String lastcont ;
    LinearLayout opera,llguarda,llrecibe;
    TextView fechah,labor,codigof,ooper,cliente,subo,wtiempo,mensaje,tiemterm,menfin,txrecibe,etiquetasup;
    private String mDeviceName;
    private String mDeviceAddress;

    Bundle bun;
    /**
     * tiempo is copied into tres in onCreateView. CalcularTiempo treats it as seconds for the
     * planned-time display, and the Start button sends it to the device.
     */
    Integer tiempo,inicio,tres,avance,dif,hilo,origen;
    int pgmax,promas;
    Boolean IsConect,IsStop,IsRun,workok,terminado,fueparado;
    String onoff,pdc,Lati,Longi,idser;
    private String sToBLE;
    SeekBar guarda;
    ImageButton btnrecibeok;
    // Contadores
    Thread crono;
    /**
     * ton is the start instant. editprefe() saves it on pause and cargarprefe() reads it back into
     * dton on resume.
     */
    Date ton,toff;
    long ltime;

    private String deviceAddress;
    private SerialService service;

    private TextView receiveText;

    private TextView sendText;
    private TextUtil.HexWatcher hexWatcher;

    private Connected connected = Connected.False;
    private boolean initialStart = true;
    private boolean hexEnabled = false;
    private boolean pendingNewline = false;
    /**
     * These line-end characters are appended to every sent message. The CRLF default also turns on
     * the split CR/LF handling in receive(); the options menu can change it.
     */
    private String newline = "\r\n";

    Boolean IsPause =false;
    /**
     * An AsyncTask can execute only once, so a new instance is created before each post.
     * dialogoRecibe runs the instance created in onStopTrackingTouch.
     */
    ObtenerWebService hiloconexion;
    ImageButton btnSendOn, btnSendOff,btnSendPau;
    String tempofor;
    /**
     * This is a snapshot of ltime taken in onPause, used only for logging in onResume.
     */
    long myTimerpau ;
    Integer count = 1;

    Boolean awake;
    long tdead;
    /**
     * diff is the elapsed milliseconds from dton to toff, and difpau is the length of one pause.
     * totpau accumulates all pauses since the last Start, which resets it to zero.
     */
    long diff,difpau,totpau ;
    Date tpau,tdespau;
    int propau;
    Handler h;
    int mili = 0;
    int seg = 0;
    int minut = 0;
    long mytempoNum;
    Boolean isOn = false;

    Boolean ontraspau;

    Date tonpau,tonres,dton;

    // Direcciones de red
    String IP = System.getProperty("osuitex.orders.url", "https://orders.example/ocore/osuiteprime");
    String IP2 = System.getProperty("osuitex.notes.url", "https://orders.example/intra2");
    String INSERT = IP + "/dataprime/insertar_orden.php";
    String UPDATE = IP2 + "/registro/php/actualizar_nota.php";

    public TerminalFragment() {
        h=new Handler();
        ltime = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value falls back to a default when the key is absent. origen and tiempo stay null
        // when no arguments are set, and later comparisons on them unbox those values.
        Bundle extras = getArguments();
        if (extras != null) {

            codfranq = getArguments().getString("franqcode", "CWO");
            operador = getArguments().getString("usuario", "Juan Perez");
            claveu = getArguments().getString("claveu","123456");
            teluser = getArguments().getString("telu", "5550000000");
            hotel = getArguments().getString("hotel", "Hotel X");
            room = getArguments().getString("room", "101");
            tipo = getArguments().getString("tipo", "");
            deta = getArguments().getString("deta", "");
            tiempo = getArguments().getInt("tiempo", 1);
            origen = getArguments().getInt("origen",1);
            teamuser = getArguments().getString("teamuser","1");
            pdc = getArguments().getString("pdc", "DES. COMPLET");
            Lati = getArguments().getString("lat", "0.0");
            Longi = getArguments().getString("lon", "0.0");
            resid = getArguments().getString("resid","");
            idser = getArguments().getString("idser","101");
            deviceAddress = getArguments().getString("device");
        }
        if (origen == 3)
            Log.i("datos", "Terminal Frag " + resid);
        else
            Log.i("datos", "Terminal Frag "+ codfranq + operador + hotel + room + origen + Lati + Longi);

        setHasOptionsMenu(true);
        // The retained instance keeps timers, flags and connection state across configuration
        // changes. This is why onStop keeps the service attached while isChangingConfigurations()
        // is true.
        setRetainInstance(true);
        tamasel = "";
        recibe = "NA";
        Norden ="";
        inicio = 1;
        avance = 1;
        dif = 0;
        IsStop = false;
        IsRun = false;
        IsPause = false ;
        workok = false;
        terminado=false;
        fueparado = false;
        awake = false;
        ontraspau = false;
        tdead = 0;

        // hoy and fhoy both hold the creation time at minute precision. hoy is posted as
        // "fechaarriv" in the insert, and fhoy as "hoy" in the origen 3 update.
        fhoy = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date = new Date();
        hoy = dateFormat.format(date);
        ton = new Date(System.currentTimeMillis());
        ltime=0;
    }

    @Override
    public void onDestroy() {
        // disconnect() is called only when a connection was at least attempted, because it calls
        // service.disconnect().
        if (connected != Connected.False)
            disconnect();
        // The service started in onStart runs until stopService, independent of the binding.
        // Leaving the fragment for good therefore ends it here.
        getActivity().stopService(new Intent(getActivity(), SerialService.class));
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("datos", "Terminal on Start: "+ service);
        // If the service is already bound, the fragment reattaches as listener. Otherwise it
        // starts the service, and onServiceConnected attaches once the binding from onAttach
        // completes.
        if(service != null)
            service.attach(this);
        else
            getActivity().startService(new Intent(getActivity(), SerialService.class));

    }

    @Override
    public void onStop() {
        // The listener is detached only when the activity is really stopping. On a rotation the
        // retained fragment stays attached.
        if(service != null && !getActivity().isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("datos", "Terminal on Attach: ");
        // The binding is asynchronous; the service reference arrives later in onServiceConnected.
        getActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws when the service is not bound, so any exception is ignored here.
        try { getActivity().unbindService(this); } catch(Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The start time is saved before anything else so it survives while the fragment is
        // paused.
        editprefe();
        awake = true;
        if (!IsPause)
        {
            // Outside a work pause, this records when the fragment went into the background.
            // onResume measures dead time from this value.
            tonpau = new Date(System.currentTimeMillis());
            tdead = 0;
            propau = count;
            myTimerpau = ltime;
            Log.i("ContentValues","++++En pausa  a las :"+ tonpau + " Timer en " + myTimerpau + " Contador en " + count );
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // This restores dton from the saved start time. Because the stored format has no
        // milliseconds, dton is truncated to whole seconds, and that is the reference parar()
        // measures from.
        cargarprefe();
        // This runs only after an onPause (awake) that was not a work pause. For example,
        // backgrounded at 10:00:00 and resumed at 10:00:45 gives tdead = 45, so count grows by 45.
        if (awake)
        if (!IsPause)
        {
            tonres = new Date(System.currentTimeMillis());

            tdead = (tonres.getTime() - tonpau.getTime()) / 1000;  //pasar a segundos
            count = count + (int)tdead;
            // restante is computed only for the log line.
            long restante = (myTimerpau - tdead) * 1000;
            Log.i("ContentValues","+++++Tiempo muerto :"+tdead + "tiempo al pausar"+myTimerpau+"Contador en :"+count + restante);
            ltime = 0;
            opera.setVisibility(View.VISIBLE);
        }

        awake =false;
        // Connecting needs both a bound service and a resumed fragment. Whichever of onResume or
        // onServiceConnected comes second triggers connect, and initialStart ensures it happens
        // once.
        if(initialStart && service != null) {
            initialStart = false;
            getActivity().runOnUiThread(this::connect);
            Log.i("datos", "Terminal on Resume: ");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((SerialService.SerialBinder) binder).getService();
        service.attach(this);
        // If the fragment is not yet resumed, onResume performs the first connect instead.
        if(initialStart && isResumed()) {
            initialStart = false;
            getActivity().runOnUiThread(this::connect);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /*
     * UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);
        receiveText = view.findViewById(R.id.receive_text);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());

        ((TextView) view.findViewById(R.id.device_address)).setText(deviceAddress);

        btnSendOn = view.findViewById(R.id.btnSendOn);
        btnSendOff = view.findViewById(R.id.btnSendOff);
        btnSendPau = view.findViewById(R.id.btnSendPause);
        btnrecibeok = view.findViewById(R.id.btnRecibeOk);
        opera = view.findViewById(R.id.llOperacion);
        llguarda = view.findViewById(R.id.llBTCntrSave);
        llrecibe = view.findViewById(R.id.llTermRecibe);
        codigof = view.findViewById(R.id.etBTfrancode);
        ooper =  view.findViewById(R.id.etBTopername);
        fechah = view.findViewById(R.id.etBTFechaOrden);
        cliente = view.findViewById(R.id.etBTCliente);
        subo = view.findViewById(R.id.etBTHabita);
        labor = view.findViewById(R.id.etBTlabor);
        wtiempo = view.findViewById(R.id.etBTtiempo);
        mensaje = view.findViewById(R.id.tvMensajes);
        tiemterm = view.findViewById(R.id.tvTermTemp);
        menfin = view.findViewById(R.id.tvMensFin);
        txrecibe = view.findViewById(R.id.txtRecibe);
        etiquetasup = view.findViewById(R.id.etBTSuplabel);
        guarda = view.findViewById(R.id.skbBTCtrlGraba);

        // sendText and txrecibe refer to the same widget. The receiver name typed there is both
        // the text sent to the device and the value read as recibe.
        sendText = view.findViewById(R.id.txtRecibe);
        hexWatcher = new TextUtil.HexWatcher(sendText);
        hexWatcher.enable(hexEnabled);
        sendText.addTextChangedListener(hexWatcher);
        sendText.setHint(hexEnabled ? "HEX mode" : "");

        View sendBtn = view.findViewById(R.id.btnRecibeOk);
        sendBtn.setOnClickListener(v -> send(sendText.getText().toString()));

        guarda.setOnSeekBarChangeListener(this);
        btnSendOn.setOnClickListener(this);
        btnSendOff.setOnClickListener(this);
        btnSendPau.setOnClickListener(this);
        btnrecibeok.setOnClickListener(this);

        // Initial layout: the operation panel is shown, and the save and receiver panels are
        // hidden. Pause stays disabled until Start is pressed.
        opera.setVisibility(View.VISIBLE);
        llguarda.setVisibility(View.INVISIBLE);
        llrecibe.setVisibility(View.INVISIBLE);

        btnSendOn.setEnabled(true);
        btnSendPau.setEnabled(false);
        btnSendOff.setEnabled(true);

        btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));



        codigof.setText(codfranq);
        ooper.setText(operador);
        cliente.setText(hotel);
        subo.setText(room);
        labor.setText(deta);
        mytempoNum =0;

        tres= tiempo;
        Log.i("datos", "BT Recibe" + tipo +labor.getText().toString() +"--"+tres+tipo +operador + pdc + " ID "+idser);

        try {
            // tres is an Integer, so parsing its text gives the same number. pgmax keeps the
            // planned seconds; Stop copies it into count.
            mytempoNum = Long.parseLong(String.valueOf(tres));
            pgmax = (int)mytempoNum;
            Log.i("ContentValues","Tiempo para progress :"+ String.valueOf(pgmax));
        } catch(NumberFormatException nfe) {
            // Handle parse error.
        }
        // CalcularTiempo returns the text and also leaves it in tempofor, which is what is
        // displayed here.
        CalcularTiempo   (mytempoNum);
        wtiempo.setText(tempofor);

        // The service id is tipo followed by the first three characters of the labor text. deta
        // must have at least three characters, or substring throws.
        idservicio = tipo + labor.getText().toString().substring(0,3);
        fechah.setText(hoy);
        tiemterm.setText("");
        menfin.setText("");
        return view;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_terminal, menu);
        menu.findItem(R.id.hex).setChecked(hexEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.clear) {
            receiveText.setText("");
            return true;
        } else if (id == R.id.newline) {
            String[] newlineNames = getResources().getStringArray(R.array.newline_names);
            String[] newlineValues = getResources().getStringArray(R.array.newline_values);
            // If the current newline is not among the listed values, indexOf gives -1 and the
            // dialog opens with nothing preselected.
            int pos = java.util.Arrays.asList(newlineValues).indexOf(newline);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Newline");
            builder.setSingleChoiceItems(newlineNames, pos, (dialog, item1) -> {
                newline = newlineValues[item1];
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        } else if (id == R.id.hex) {
            // The input is cleared on toggle because text typed in one mode is not valid in the
            // other.
            hexEnabled = !hexEnabled;
            sendText.setText("");
            hexWatcher.enable(hexEnabled);
            sendText.setHint(hexEnabled ? "HEX mode" : "");
            item.setChecked(hexEnabled);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Serial + UI
     */
    private void connect() {
        Log.i("datos", "Terminal Conect: ");
        try {
            // An invalid address or a missing adapter throws here. The catch below routes that to
            // onSerialConnectError, which prints the failure and disconnects.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);


            mDeviceName = bluetoothAdapter.getRemoteDevice(deviceAddress).getName();
            status("connecting...");
            // The state becomes Pending before service.connect, so a success callback from the
            // socket can move it to True.
            connected = Connected.Pending;
            SerialSocket socket = new SerialSocket(getActivity().getApplicationContext(), device);
            service.connect(socket);
        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }

    private void disconnect() {
        Log.i("datos", "Terminal disconect: ");
        // The state is set to False before telling the service, so send() stops accepting input
        // immediately.
        connected = Connected.False;
        service.disconnect();
    }

    private void send(String str) {
        if(connected != Connected.True) {
            Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String msg;
            byte[] data;
            // In hex mode the typed hex is parsed to bytes, the newline bytes are appended as hex,
            // and the whole text is parsed again. The echo therefore shows the newline bytes too.
            if(hexEnabled) {
                StringBuilder sb = new StringBuilder();
                TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                TextUtil.toHexString(sb, newline.getBytes());
                msg = sb.toString();
                data = TextUtil.fromHexString(msg);
            } else {
                msg = str;
                // Text mode sends the string plus newline, encoded with the platform default
                // charset.
                data = (str + newline).getBytes();
            }
            // Each sent message is echoed into the log view in the send colour before the write.
            // If the write fails, onSerialIoError reports "connection lost" and disconnects.
            SpannableStringBuilder spn = new SpannableStringBuilder(msg+'\n');
            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiveText.append(spn);
            service.write(data);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    private void receive(byte[] data) {
        if(hexEnabled) {
            receiveText.append(TextUtil.toHexString(data) + '\n');
        } else {
            String msg = new String(data);
            // In CRLF mode a chunk "ok\r" first shows as "ok^M" and sets pendingNewline. If the
            // next chunk starts with "\n", the last two characters ("^M") are removed before the
            // newline is appended.
            if(newline.equals("\r\n") && msg.length() > 0) {
                // don't show CR as ^M if directly before LF
                msg = msg.replace("\r\n", "\n");
                // special handling if CR and LF come in separate fragments
                if (pendingNewline && msg.charAt(0) == '\n') {
                    Editable edt = receiveText.getEditableText();
                    if (edt != null && edt.length() > 1)
                        edt.replace(edt.length() - 2, edt.length(), "");
                }
                // pendingNewline is updated only in CRLF mode with a non-empty chunk. Other
                // newline settings leave it unchanged.
                pendingNewline = msg.charAt(msg.length() - 1) == '\r';
            }
            receiveText.append(TextUtil.toCaretString(msg, newline.length() != 0));
        }
    }

    /**
     * Status lines are appended in their own colour to the same view as the received data.
     */
    private void status(String str) {
        SpannableStringBuilder spn = new SpannableStringBuilder(str+'\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    /*
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        status("connected");
        // Only from this point does send() accept commands from the buttons.
        connected = Connected.True;

    }

    @Override
    public void onSerialConnectError(Exception e) {
        // A failed connect leaves the state False. No retry is made, since initialStart is already
        // false.
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        receive(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        status("connection lost: " + e.getMessage());
        disconnect();
    }

    /**
     * The argument is split into hours, minutes and seconds, each padded to two digits. For
     * example, 3725 gives 1, 2 and 5, so "01:02:05". Hours of 100 or more simply print three
     * digits.
     */
    private String CalcularTiempo(long tt) {
        //Convert to hours, minutes and seconds
        long hour = tt / 3600;
        long minute = (tt-hour*3600) / 60;
        long second = tt - ((hour * 3600) + (minute* 60));

        String hrstring= String.valueOf(hour);
        String minstring= String.valueOf(minute);
        String segstring= String.valueOf(second);
        if (hour< 10)
        {
            hrstring="0" + hrstring;
        }
        if (minute< 10)
        {
            minstring= "0" + minstring;
        }
        if (second < 10)
        {
            segstring= "0"+ segstring;
        }
        tempofor = hrstring +":"+minstring+":"+segstring;
        return tempofor;
    }

    @Override
    public void onClick(View v) {


        // Each button changes IsRun and IsPause and sends one command character. The device sees
        // "+" or "N;" on start, "=" on pause, "*" on resume and "-" on stop.
        switch (v.getId()) {
            case R.id.btnSendPause:

                // Pause is enabled only from Start until Stop, so the resume branch always follows
                // a pause that set tpau.
                if(IsRun)
                {
                    //PARA LA PAUSA

                    tpau  = new Date(System.currentTimeMillis());

                    Log.i("datos", "Pausa a las :" + tpau);
                    Log.i("datos", "=");
                    sToBLE = "=";
                    send("=");
                    IsRun = false;
                    IsPause = true;

                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause1));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff3));
                    // Stop is disabled during a pause, so a session cannot end mid-pause. As a
                    // result, totpau always holds whole pauses.
                    btnSendOff.setEnabled(false);
                    mensaje.setText("E N   P A U S A");
                    isOn = false;
                }
                else
                {
                    //DESPAUSA
                    tdespau = new Date(System.currentTimeMillis());
                    // For example, a pause at 10:00:00 resumed at 10:02:30 gives difpau = 150000
                    // ms, which is added to totpau.
                    difpau = tdespau.getTime() - tpau.getTime();
                    totpau = totpau +  difpau;
                    Log.i("datos", "Despausa a las :" + tdespau +difpau+"acumulado : "+ totpau);
                    Log.i("datos", "*");
                    sToBLE = "*";
                    send("*");
                    IsRun = true;
                    IsPause = false;
                    btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause3));
                    btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                    btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
                    btnSendOff.setEnabled(true);
                    mensaje.setText("T R A B A J A N D O");
                    isOn = true;
                }
                break;

            case R.id.btnSendOn:
                    // Start is accepted only when not already running. It resets totpau, count and
                    // the flags, and sets dton to the start instant.
                    if(!IsRun)
                    {
                        tstart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                        ton = new Date(System.currentTimeMillis());
                        dton = ton;
                        diff = 0;
                        // When tres is 1 the device gets "+"; otherwise it gets the seconds and a
                        // semicolon, for example 90 becomes "90;".
                        if (tres== 1){  onoff = "+"; }else {onoff = tres + ";";};
                        isOn = true;
                        Log.i("datos", "Encendido a las :" +tstart + ton );
                        tonpau = new Date(System.currentTimeMillis());
                        sToBLE = onoff;
                        send(onoff);
                        IsRun = true;
                        btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause3));
                        btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon2));
                        btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff1));
                        btnSendOff.setEnabled(true);
                        btnSendPau.setEnabled(true);
                        btnSendOn.setEnabled(false);
                        IsConect = true;
                        count = 0;
                        promas = (int)mytempoNum;
                        terminado = false;
                        workok = true;
                        fueparado = false;


                        totpau = 0;
                        mensaje.setText("T R A B A J A N D O");
                        llguarda.setVisibility(View.INVISIBLE);
                        menfin.setText("");

                    }
                    break;

            case R.id.btnSendOff:

                onoff = "-";
                // count is set to the planned seconds, and the minute, second and millisecond
                // counters are zeroed before parar() computes the final time.
                count = pgmax;

                isOn = false;
                Log.i("datos", onoff);
                sToBLE = onoff;
                send(onoff);
                IsRun = false;
                IsPause = false;
                mensaje.setText("T E R M I N A D O");
                mili = 0;
                seg = 0;
                minut = 0;
                parar();
                // dton is reset after parar() has used it. A second Stop without a new Start
                // therefore measures from this moment.
                dton = new Date();
                break;

            case R.id.btnRecibeOk:

                // resid must have at least six "¡"-separated fields here, because parts[5] is
                // read. For origen 4 this confirms the receiver and then shows the save slider.
                String[] parts = resid.split("¡");
                cliente.setText(parts[4].trim());
                masdata = parts[5];
                subo.setText(parts[1].trim());
                Norden = parts[0].trim(); //orden
                recibe = txrecibe.getText().toString();
                Log.i("datos","Residencial Data :"+ cliente.getText()+ Norden + recibe);
                llguarda.setVisibility(View.VISIBLE);
                menfin.setText("RECIBE");
                llrecibe.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }

    }

    /**
     * Worked seconds are elapsed/1000 - totpau/1000, each division truncated. For example, start
     * at 10:00:00, stop at 10:30:00 and 300000 ms of pauses gives 1800 - 300 = 1500, shown as
     * "00:25:00".
     */
    private void parar()
    {
        fueparado = true;
        try
        {

            tstop = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

            toff = new Date(System.currentTimeMillis());
            diff = toff.getTime() - dton.getTime();
            CalcularTiempo(diff / 1000 - (totpau/1000));
            String s = tempofor;
            llguarda.setVisibility(View.VISIBLE);
            menfin.setText(s);

            Log.i("datos", "Apagadoo a las :" +tstop + toff + "di "+ tempofor);

            btnSendOn.setImageDrawable(getResources().getDrawable(R.drawable.btnon1));
            btnSendOff.setImageDrawable(getResources().getDrawable(R.drawable.btnoff2));
            btnSendPau.setImageDrawable(getResources().getDrawable(R.drawable.btnpause2));
            btnSendOn.setEnabled(true);
            btnSendPau.setEnabled(false);
            btnSendOff.setEnabled(true);
            lastcont = tempofor;
            workok = false;
            // For origen 4 the receiver panel replaces the save slider, so the receiver is entered
            // before saving.
            if (origen == 4)
            {
                llguarda.setVisibility(View.INVISIBLE);
                menfin.setText("RECIBE");
                llrecibe.setVisibility(View.VISIBLE);

            }

        }
        catch (Exception e)
        {
            Log.i("datos","Error al parar :"+e.getMessage());
        }

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        avance = i;
    }

    /**
     * Each new drag starts from zero, so the save needs a full slide in one touch.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        guarda.setProgress(0);
        avance = 0;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving requires both the last reported progress and the final position to equal 255. A
        // drag released short of that leaves the slider visible and posts nothing.
        dif= guarda.getProgress();
        Boolean b3 = avance == 255;
        Boolean b4 = dif == 255;
        // solo graba si se deslizo hasta el final
        if (b3 & b4) {
            llguarda.setVisibility(View.INVISIBLE);

            String info = codigof.getText().toString() + " Origen "+ origen + " Cuarto" + subo.getText().toString() + " ";
            String info1 = cliente.getText().toString() + " ID Ser " +idser + " Operador " + claveu + " Arrivo" + hoy;
            String info2 = "tiempo :" + lastcont + "/LA " +Lati + "/LO " + Longi ;
            String info3 = "/"+ recibe;
            if (origen == 3){  Log.i("datos", "Insertando Res " + Norden + recibe + masdata);}else
            Log.i("datos", "Insertando " + info +info1+info2+info3);
            // hilo tells onPostExecute that the result comes from the insert (3) and not from the
            // update (4).
            hilo = 3;
            hiloconexion = new ObtenerWebService();

            // Origen 1 and 2 post at once with different origin labels. Origen 3 first asks for
            // the receiver in a dialog; origen 4 took it in the receiver panel and posts at once.
            // Any other origen posts nothing here.
            if (origen == 1) {
                // Positions map to JSON keys in doInBackground: index 0 is the URL, 1 the mode,
                // and 2 to 16 are franquicia through origen. Origens 1 and 2 send pdc as "orden".
                hiloconexion  .execute(INSERT,"3",codigof.getText().toString(),pdc,subo.getText().toString(),cliente.getText().toString(),
                    idser,claveu,hoy,mDeviceName,lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","On Line");
            }else if (origen == 2) {
                hiloconexion .execute(INSERT,"3",codigof.getText().toString(),pdc,subo.getText().toString(),cliente.getText().toString(),
                        idser,claveu,hoy,mDeviceName,lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","Off Line");
            } else if (origen == 3)
            {
                // origen 3 posts nothing yet. The dialog's OK button runs the hiloconexion created
                // just above.
                dialogoRecibe();
            } else if (origen == 4) {
                // origen 4 sends Norden from the receiver panel as "orden", together with the
                // "Residencial" label.
                hiloconexion.execute(INSERT,"3",codigof.getText().toString(),Norden,subo.getText().toString(),cliente.getText().toString(),
                        idser,claveu,hoy,mDeviceName,lastcont,Lati,Longi,recibe,"PinAMA","FechaPin","Residencial");
            }

        }
    }

    /**
     * params[1] selects the request: "3" posts an order to params[0], "4" posts a note update. Any
     * other value returns null without contacting the server.
     */
    public class ObtenerWebService extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // For the insert, HTTP 200 returns the server's estado, any other status returns "",
            // and an exception returns "2". onPostExecute treats every result except "1" as a
            // failure.
            String Resultado1 = "";
            String Resultado2 = "2";


            if (params[1] == "3"){
                Log.i("datos", "Insert Orden " + params[0]);
                String cadena;

                URL url = null;
                try {
                    url = new URL(params[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");

                    // The JSON body is written only after connect(). getResponseCode() then
                    // completes the request.
                    connection.connect();
                    JSONObject parametrosJO = new JSONObject();
                    parametrosJO.put("franquicia", params[2]);
                    parametrosJO.put("orden", params[3]);
                    parametrosJO.put("suborden", params[4]);
                    parametrosJO.put("pseudocliente", params[5]);
                    parametrosJO.put("claveservicio", params[6]);
                    parametrosJO.put("numoper", params[7]);
                    parametrosJO.put("fechaarriv", params[8]);
                    parametrosJO.put("idmaquina", params[9]);
                    parametrosJO.put("tiempo", params[10]);
                    parametrosJO.put("latitud", params[11]);
                    parametrosJO.put("longitud", params[12]);
                    parametrosJO.put("recibe", params[13]);
                    parametrosJO.put("pinama", params[14]);
                    parametrosJO.put("fechpin", params[15]);
                    parametrosJO.put("origen", params[16]);

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(parametrosJO.toString());
                    writer.flush();
                    writer.close();

                    int respuesta = connection.getResponseCode();
                    StringBuilder result = new StringBuilder();

                    if (respuesta == HttpURLConnection.HTTP_OK) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        while ((cadena = rd.readLine())!= null){
                            result.append(cadena);

                        }
                        rd.close();

                        // The reply must be a JSON object with an "estado" field. A missing field
                        // throws JSONException, which falls through to return "2".
                        JSONObject respuestaJSON = new JSONObject(result.toString());
                        String resultJSON = respuestaJSON.getString("estado");
                        // Every branch leaves Resultado1 holding the estado text, so the value
                        // returned is whatever the server sent.
                        if(resultJSON == "1"){      // respuesta servidor
                            Resultado1 = "1";
                        }else if (resultJSON == "2"){
                            Resultado1 = "2";
                        }else {
                            Resultado1 = resultJSON;
                        }

                        Log.i("datos", "devuelve" + Resultado1);
                        return Resultado1;

                    }
                    Resultado2 = "";
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error Formet " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error IO "+ e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error JSON " + e.getMessage());
                }

                return Resultado2;
            }else if (params[1] == "4") {
                Log.i("datos", "update");
                URL url = null;
                String cadena;
                try {
                    url = new URL(params[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.connect();

                    //Creo el Objeto JSON
                    JSONObject parametrosJO = new JSONObject();
                    //Añadir los parametros
                    parametrosJO.put("franq", params[2]);
                    parametrosJO.put("orden", params[3]);
                    parametrosJO.put("suborden", params[4]);
                    parametrosJO.put("recibe", params[5]);
                    parametrosJO.put("hoy", params[6]);

                    OutputStream os = connection.getOutputStream();
                    //escribe en out
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(parametrosJO.toString());
                    writer.flush();
                    writer.close();

                    int respuesta = connection.getResponseCode();
                    StringBuilder result = new StringBuilder();

                    if (respuesta == HttpURLConnection.HTTP_OK) {

                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                        while ((cadena = rd.readLine())!= null){
                            result.append(cadena);

                        }
                        rd.close();


                        JSONObject respuestaJSON = new JSONObject(result.toString());
                        String resultJSON = respuestaJSON.getString("estado");

                        if("1".equals(resultJSON)){      // respuesta servidor
                            Resultado1 = "Nota Actualizada correctamente";
                            return Resultado1;
                        }else if ("2".equals(resultJSON)){
                            Resultado1 = "La Nota no pudo actualizar";
                        }
                        return Resultado1;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return Resultado1;
            }
            return null;
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }


        /**
         * This runs on the UI thread, so it can touch views and start the next task. Reaching
         * finish() closes the activity.
         */
        @Override
        protected void onPostExecute(String result) {

            Log.i("datos", "devuelve :" + result);
            // A successful insert for origen 3 chains the note update, with hilo switched to 4.
            // Other origens close immediately. Any failed insert is stored locally instead.
            if (hilo == 3) {
                if (result.equals("1")) {
                    if (origen == 3) {
                        Log.i("datos", "Update " + codigof.getText().toString() + Norden + " " + subo.getText().toString() + " " + recibe + " " + fhoy);
                        hilo = 4;
                        hiloconexion = new ObtenerWebService();

                        hiloconexion.execute(UPDATE, "4", codigof.getText().toString(), Norden, subo.getText().toString(), recibe, fhoy);

                    } else {
                        finish();
                    }
                } else {
                    Log.i("datos", "iniciando pila");
                    guardapila();
                }
            }else if (hilo == 4){
                // The update result is only logged; the activity closes whether or not the note
                // was updated.
                Log.i("datos", "Intro orden Intra Actualizada"+result);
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

    /**
     * The failed insert is stored as one line of 15 semicolon-separated fields, in the same order
     * as insert params 2 to 16. The order slot always holds pdc and the label is always "Off
     * Line". A value containing ';' would add a field.
     */
    private void guardapila()  // grabar en memoria adicional
    {

        String body = codigof.getText().toString() +  ";" + pdc + ";" + subo.getText().toString() + ";" +cliente.getText().toString()+";"+
                idser +";"+claveu+ ";"+hoy+";"+mDeviceName+";"
                +lastcont+";"+Lati + ";" + Longi +";"+ recibe + ";PinAMA;FechaPin;Off Line";


        String[] archi= getActivity().fileList();
        Log.i("Grabado", "%%%%%%Cuerpo"+ body);


        // When the file exists, CRLF is written before the new record, so the file never ends with
        // a line break. The activity closes only after a successful write; a failed write is
        // swallowed and the fragment stays open.
        if (existe(archi, "altatosend.txt")) {
            try {
                //Agrega los datos
                OutputStreamWriter fout = new OutputStreamWriter (getActivity().openFileOutput("altatosend.txt",  Context.MODE_APPEND));
                fout.append("\r\n");
                fout.write(body);

                fout.close();
                Log.i("Grabado", "agrego 1 lineas");
                finish();
            } catch (Exception ex) {}

        } else {
            try {
                //El archivo no existe se crea
                OutputStreamWriter fout= new OutputStreamWriter(getActivity().openFileOutput("altatosend.txt", Context.MODE_PRIVATE));
                fout.write(body);
                fout.close();
                Log.i("Grabado", "Crea archivo 2");
                finish();

            } catch (Exception ex) {}
        }
    }
    /**
     * cargarprefe uses the same pattern as editprefe, with a literal 'Z' and the local time zone,
     * so the round trip is consistent. On the first run the stored value is empty, parsing fails,
     * and dton keeps its previous value.
     */
    private void cargarprefe()
    {
        SharedPreferences prefs = getActivity().getSharedPreferences("lastprefe", Context.MODE_PRIVATE  );
        String lastran= prefs.getString("tienon","");
        try {
            dton = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(lastran);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i("datos","Desperto a las " + lastran);
    }

    /**
     * commit() writes synchronously, so the start time is stored before the fragment goes to the
     * background.
     */
    private void editprefe()
    {
        String strDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(ton);
        Log.i("datos","Se durmio a las " + strDate);
        SharedPreferences prefere= getActivity().getSharedPreferences("lastprefe", Context.MODE_PRIVATE  );
        SharedPreferences.Editor ed = prefere.edit();
        ed.putString("tienon",strDate);
        ed.commit();
    }

    /**
     * This is a linear search by exact name over the app's private file list. An empty list
     * returns false.
     */
    private boolean existe(String[] archivos, String archbusca)
    {
        int swarch=0;  //No encontrado
        int as = 0;
        for (as = 0; as < archivos.length; as++) {
            if (archbusca.equals(archivos[as]))
            {
                swarch = 1;  //SI encontrado
                break;
            }
        }
        return swarch == 1;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Cancel leaves the save panel hidden
     * (onStopTrackingTouch already hid it) and posts nothing.
     */
    void dialogoRecibe() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View vista = inflater.inflate(R.layout.recibe, null);
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder2 = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        dialogBuilder2.setView(vista);

        final EditText etRecibe = vista.findViewById(R.id.etRecibe);

        dialogBuilder2.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        llguarda.setVisibility(View.INVISIBLE);
                        Log.i("datos", "Recibe: " + etRecibe.getText().toString());
                        Log.i("datos", "insertando" + resid);
                        // partes[4] is read here, so a resid of fewer than five fields sends
                        // nothing.
                        String[] partes = resid.split("¡");

                        recibe = etRecibe.getText().toString();
                        // The insert runs only when resid has at least five fields. The client
                        // name sent is partes[4] rather than the text field, although the field is
                        // updated first.
                        if (partes.length > 4) {
                            cliente.setText(partes[4].trim());
                            subo.setText(partes[1].trim());
                            Norden = partes[0].trim(); //orden

                            hiloconexion.execute(INSERT, "3", codigof.getText().toString(), Norden, subo.getText().toString(), partes[4].trim(),
                                    idser, claveu, hoy, mDeviceName, lastcont, Lati, Longi, recibe, "PinAMA", "FechaPin", "Residencial");

                        }

                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });


        androidx.appcompat.app.AlertDialog alert = dialogBuilder2.create();
        alert.show();

    }

    /**
     * This closes the hosting activity, which in turn ends the fragment and runs onDestroy's
     * disconnect and service stop.
     */
    public void finish()
    {
        getActivity().finish();
    }
}
