/*
 * Start screen that collects hotel, room, order and residence text and, on its button, launches
 * Labores with those values, fields of the stored setup line, the last GPS fix and an origin code.
 * onCreate wires the views and asks for fine location if it is missing. onClick reads the setup
 * line through leerDatos, picks fields by index with campo, and adds the position only when the
 * permission is held and a fix exists. The options menu opens Config.
 */
package siwo.osuitex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Start screen: takes hotel, room, order and residence data and opens Labores with them and the
 * stored setup line.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These are filled in onCreate after setContentView. onClick reads them, so they are only
     * valid after that.
     */
    EditText hotel, room, pdc, resid;
    Button labores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.customtoolbar);
        setSupportActionBar(toolbar);

        hotel = findViewById(R.id.etHotel);
        room = findViewById(R.id.etRoom);
        pdc = findViewById(R.id.etPdc);
        resid = findViewById(R.id.etResid);
        labores = findViewById(R.id.btnLabores);
        labores.setOnClickListener(this);

        // La ubicacion se manda con cada orden
        if (!hayPermisoGps())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void onClick(View view) {
        // Only the Labores button is registered, but the id check keeps any other view from
        // launching Labores.
        if (view.getId() != R.id.btnLabores)
            return;

        String[] datos = leerDatos();
        Intent intent = new Intent(this, Labores.class);
        // Fields 0, 2, 3, 4 and 9 of the setup line are passed on. campo gives "" for an index
        // past the end, so a short or empty array never throws here.
        intent.putExtra("franqcode", campo(datos, 0));
        intent.putExtra("usuario", campo(datos, 2));
        intent.putExtra("claveu", campo(datos, 3));
        intent.putExtra("telu", campo(datos, 4));
        intent.putExtra("teamuser", campo(datos, 9));
        intent.putExtra("hotel", hotel.getText().toString());
        intent.putExtra("room", room.getText().toString());
        intent.putExtra("pdc", pdc.getText().toString());
        String residencia = resid.getText().toString();
        intent.putExtra("resid", residencia);

        // Sin permiso o sin posicion conocida no se mandan lat y lon
        if (hayPermisoGps()) {
            // The permission is checked again here, so a refusal at start or a later revoke just
            // leaves lat and lon out. getLastKnownLocation returns null when the GPS provider has
            // no fix. Any exception is logged and the launch goes on.
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    intent.putExtra("lat", String.valueOf(location.getLatitude()));
                    intent.putExtra("lon", String.valueOf(location.getLongitude()));
                }
            } catch (Exception e) {
                Log.i("datos", "Main sin ubicacion: " + e.getMessage());
            }
        }

        // 3 residencial, 1 con red, 2 sin red
        int origen;
        // Residence text wins over the network check: when it is non-empty, origen is 3 whatever
        // the network state. Only when it is empty does AnalisaRedes choose between 1 and 2.
        if (!residencia.isEmpty())
            origen = 3;
        else if (new AnalisaRedes().isHayred())
            origen = 1;
        else
            origen = 2;
        intent.putExtra("origen", origen);

        Log.i("datos", "Main a Labores origen " + origen);
        startActivity(intent);
    }

    private boolean hayPermisoGps() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The ten ';' fields of the setup line, read from inidata.txt like Config does; a missing or
     * short line falls back to the bundled iniciales.
     */
    private String[] leerDatos() {
        String linea = null;
        try {
            BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput("inidata.txt")));
            linea = fin.readLine();
            fin.close();
        } catch (Exception ex) {
            linea = null;
        }
        // Limit -1 keeps trailing empty fields, so "a;;;;;;;;;" counts as 10 fields and is
        // accepted. A line with only 9 fields, or no line at all, falls back to the bundled
        // resource.
        if (linea == null || linea.split(";", -1).length < 10) {
            try {
                BufferedReader fin = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.iniciales)));
                linea = fin.readLine();
                fin.close();
            } catch (Exception e) {
                Log.i("datos", "Main sin datos iniciales: " + e.getMessage());
            }
        }
        // If both sources fail, the result is an empty array, and campo then yields "" for every
        // field.
        return linea == null ? new String[0] : linea.split(";", -1);
    }

    // Campo i, o "" si la linea es mas corta
    private static String campo(String[] datos, int i) {
        return i < datos.length ? datos[i] : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens Config, and any other item goes to the default handling.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, Config.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
