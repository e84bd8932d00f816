/*
 * Shows and edits ten stored configuration values while displaying the current GPS position.
 * onStart fills the text fields from the semicolon-separated first line of the internal file
 * inidata.txt, or from the raw resource iniciales if that read fails. A location listener is
 * registered in onCreate, removed in onPause and registered again in onResume, and it refreshes
 * the latitude and longitude fields. Dragging the seek bar to 255 and releasing it writes the
 * fields back in the same order, then closes the screen. Every finish also starts MainActivity.
 * ObtenerWebService turns a coordinate pair into an address through Google's geocoding service.
 */
package siwo.osuitex.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    LocationManager locationManager;
    EditText latitud;
    EditText longitud;
    EditText codigof;
    EditText nombref;
    EditText usuario;
    EditText claveu;
    EditText teamcod;
    EditText teluser;
    Location location;
    LocationListener locationListener;
    ObtenerWebService hiloconexion;
    AlertDialog alert = null;
    /**
     * Serves as a slide-to-save control rather than a value input.
     */
    SeekBar guarda;
    EditText sprei,sprem,spreq,sprek;
    TextView etiquetasup,etiBTconfig;
    /**
     * avance holds the last progress reported during a drag, and dif holds the progress read at
     * release; both are compared with 255 to decide whether to save.
     */
    Integer inicio,avance,dif;
    String xbt,btname;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

       Toolbar toolbar = findViewById(R.id.customtoolbar);
        setSupportActionBar(toolbar);

        latitud = findViewById(R.id.etLatitud);
        longitud = findViewById(R.id.etLongitud);
        codigof= findViewById(R.id.etFranqCode);
        nombref= findViewById(R.id.etFranqName);
        usuario= findViewById(R.id.etUserName);
        claveu= findViewById(R.id.etUserID);
        teamcod= findViewById(R.id.etUserTeam);
        teluser= findViewById(R.id.etUserPhone);
        guarda= findViewById(R.id.skbGraba);
        sprei = findViewById(R.id.etSetPreInd);
        sprem = findViewById(R.id.etSetPreMat);
        spreq = findViewById(R.id.etSetPreQue);
        sprek= findViewById(R.id.etSetPreKin);
        etiquetasup = findViewById(R.id.tvConfigLabel);
        inicio = 1;
        avance = 1;
        dif=0;
        xbt="";
        btname="";

        // The layout is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        guarda.setOnSeekBarChangeListener(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The dialog only offers the settings screen; onCreate continues whether or not GPS gets
        // enabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            AlertNoGps();
        }
        // The GPS provider needs the fine location permission: without it onCreate stops here, so
        // no position is shown and no listener is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // getLastKnownLocation may return null when no fix is cached, and MostrarLocalizacion
            // ignores null.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else
        {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        MostrarLocalizacion(location);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                MostrarLocalizacion(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) { }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // A minimum time and distance of 0 deliver every GPS update the provider produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                0,0, locationListener);

    }

    /**
     * A non-cancellable dialog: "Si" opens the system location settings and "No" just closes it.
     * The dialog is kept in alert.
     */
    private void AlertNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("El sistema GPS esta desactivado, ¿Desea activarlo?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while paused and restart in onResume, so the listener runs only in the
        // foreground; both steps need the fine location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Stops callbacks while the screen is not in the foreground.
            locationManager.removeUpdates(locationListener);
        }
        else{
            locationManager.removeUpdates(locationListener);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Re-registers the same listener object that onPause removed.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,0, locationListener);
        }
        else{
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,0, locationListener);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible again, so the fields are reloaded from the
        // file and replace any text left unsaved.
        try (BufferedReader   fin=new BufferedReader(new InputStreamReader(openFileInput("inidata.txt")))) {       //1ro abro el archivo interno inidata

            // An empty file gives null here, and the split throws. That lands in the catch and
            // falls back to the raw resource.
            String texto2 = fin.readLine();
            // -1 keeps trailing empty fields, so a line saved with an empty team still has ten.
            String[] resultado = texto2.split(";", -1);
            // Fields are filled in file order. With fewer than ten fields the index exception
            // arrives after the earlier fields are set, and the fallback then overwrites them.
            codigof.setText(resultado[0]);
            nombref.setText(resultado[1]);
            usuario.setText(resultado[2]);
            claveu.setText(resultado[3]);
            teluser.setText(resultado[4]);
            sprei.setText(resultado[5]);
            sprem.setText(resultado[6]);
            spreq.setText(resultado[7]);
            sprek.setText(resultado[8]);
            teamcod.setText(resultado[9]);
            Log.i("config", "inidata");

        } catch (Exception ex) {
            Toast.makeText(this,getResources().getString(R.string.iniconfig), Toast.LENGTH_LONG).show();
            try {
                InputStream ins = this.getResources().openRawResource(R.raw.iniciales);
                BufferedReader   fin=new BufferedReader(new InputStreamReader(ins));
                String texto2 = fin.readLine();
                // Without the -1 limit, trailing empty fields are dropped: a line ending in ";"
                // gives nine elements, resultado[9] throws, and the empty catch leaves teamcod
                // unchanged.
                String[] resultado = texto2.split(";");
                codigof.setText(resultado[0]);
                nombref.setText(resultado[1]);
                usuario.setText(resultado[2]);
                claveu.setText(resultado[3]);
                teluser.setText(resultado[4]);
                sprei.setText(resultado[5]);
                sprem.setText(resultado[6]);
                spreq.setText(resultado[7]);
                sprek.setText(resultado[8]);
                teamcod.setText(resultado[9]);
                Log.i("config", "iniciales");
                ins.close();

            } catch (Exception e)
            {}
        }
        // Logs what the fields finally hold after either load path.
        Log.i("config", "Datos"+codigof.getText()+claveu.getText()+teamcod.getText());
    }

    /**
     * A null location leaves the previous latitude and longitude text in place.
     */
    public void MostrarLocalizacion(Location location){

        if (location != null) {
            latitud.setText(String.valueOf(location.getLatitude()));
            longitud.setText(String.valueOf(location.getLongitude()));
        }
    }

    @Override
    public void onClick(View view) {
    }



    /**
     * A linear scan that returns true at the first equal element. An empty array gives false, and
     * a null elem throws NullPointerException when a is non-empty.
     */
    private boolean existe(String[] a, String elem) {
        for(int i = 0; i < a.length; i++) {
            if(elem.equals(a[i])) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
        // Called for user drags and for each setProgress(0) that changes the value, so avance
        // tracks the bar's latest position.
        avance=progresValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Each drag starts from 0, so the save needs one full slide rather than a tap near the
        // end.
        guarda.setProgress(0);
        avance=0;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // For example, a release at 200 leaves dif at 200; the test fails, and the bar and avance
        // return to 0.
        dif=guarda.getProgress();

        if ((avance==255) & (dif==255))
        {
            //GRABO LOS DATOS EN EL ARCHIVO INIDATA
            String archdata= codigof.getText()+";"+nombref.getText()+";"+usuario.getText()+";"+claveu.getText()+";"+ teluser.getText()+";"+sprei.getText().toString()+";"+sprem.getText().toString()+";"+spreq.getText().toString()+";"+sprek.getText().toString()+";"+teamcod.getText().toString();
            Log.i("config", archdata);
            try {
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStreamWriter osw2= new OutputStreamWriter(openFileOutput("inidata.txt", Context.MODE_PRIVATE));
                osw2.write(archdata);
                osw2.close();
                Toast.makeText(this, getResources().getString(R.string.savesuss), Toast.LENGTH_LONG).show();


            } catch (Exception e2)
            {
                Toast.makeText(this,getResources().getString(R.string.errorgraba), Toast.LENGTH_LONG).show();

            }


            // Runs even when the write failed, and the overridden finish opens MainActivity.
            finish();       //cierro la activity
        }
        else
        {
            avance=0;
            guarda.setProgress(0);
        }
        // Resets the bar on every release, covering the save path too.
        guarda.setProgress(0);      /*Este pone la progresbar en el inicio*/
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item leaves the screen, going through the overridden finish.
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every exit through finish, whether from the save slide or the menu, starts MainActivity
        // before this activity closes.
        Intent data = new Intent(this, MainActivity.class);
        startActivity(data);
        super.finish();
    }

    /**
     * Reverse geocoding on a background thread: params[0] is the latitude and params[1] the
     * longitude. It returns "Dirección: " plus the first result's formatted_address, or a fixed
     * no-data text when the results array is empty. onPostExecute does nothing with the result.
     */
    public class ObtenerWebService extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            String cadena = params[0];
            URL url;
            String devuelve = ""; //String que sera devuelto
            String linea=""; //String que usaremos para concatenar cada linea

            String url1 = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + cadena + ",";

            // For example, "10.5" and "-66.9" give ...latlng=10.5,-66.9&sensor=false.
            url1 += params[1] + "&sensor=false"; //Aqui concatenamos las dos coordenadas y añadimos el sensor
            Log.i("gps",url1);
            HttpURLConnection urlConnection;
            try {
                url = new URL(url1);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                int statusCode = urlConnection.getResponseCode();

                if(statusCode == HttpURLConnection.HTTP_OK){

                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
           /* Para leerlo línea a línea, podemos usar un objeto BufferedReader que contenga a un
           objeto InputStreamReader: */
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    // Lines are joined without separators, which still parses as JSON because line
                    // breaks only occur between tokens.
                    while ((linea = reader.readLine()) != null){
                        devuelve += linea;
                    }



                    JSONObject jsonRoot = new JSONObject(devuelve);

                    JSONArray jsonResultado = jsonRoot.getJSONArray("results");

                    // Only the first result is used, since the service lists the most specific
                    // address first.
                    if (jsonResultado.length() > 0) {
                        JSONObject primerResultado = jsonResultado.getJSONObject(0);
                        devuelve = primerResultado.getString("formatted_address");
                    }
                    else
                    {
                        devuelve="SIN DATOS PARA ESA LONGITUD Y LATITUD";
                    }
                    return "Dirección: " + devuelve;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Reached on a non-200 status or on any caught URL, I/O or JSON exception, so an empty
            // string means no address.
            return "";
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onCancelled(String result) {
            super.onCancelled(result);
        }

        protected void onPostExecute(String result) {

        }
    }
}
