package siwo.osuitex.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth serial (SPP) link to one device. Connecting and reading run on their own thread, so
 * every SerialListener callback arrives off the main thread.
 */
class SerialSocket implements Runnable {

    // Serial Port Profile
    private static final UUID BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BroadcastReceiver disconnectBroadcastReceiver;

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Null after disconnect(): from then on nothing is reported.
     */
    private volatile SerialListener listener;
    private volatile BluetoothSocket socket;
    private volatile boolean connected;

    SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        // La accion "Desconectar" de la notificacion llega por aqui
        disconnectBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SerialListener l = listener;
                if (l != null)
                    l.onSerialIoError(new IOException("background disconnect"));
                disconnect();
            }
        };
    }

    /**
     * Returns at once; the result comes later through onSerialConnect or onSerialConnectError.
     */
    void connect(SerialListener listener) throws IOException {
        this.listener = listener;
        IntentFilter filtro = new IntentFilter(Constants.INTENT_ACTION_DISCONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(disconnectBroadcastReceiver, filtro, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(disconnectBroadcastReceiver, filtro);
        // Conectar bloquea, asi que va en su propio hilo
        new Thread(this, "SerialSocket").start();
    }

    void disconnect() {
        listener = null;    // ignorar datos y errores que lleguen despues
        cerrar();
        try {
            context.unregisterReceiver(disconnectBroadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    void write(byte[] data) throws IOException {
        BluetoothSocket s = socket;
        if (!connected || s == null)
            throw new IOException("not connected");
        s.getOutputStream().write(data);
    }

    @Override
    public void run() {     // conectar y leer
        BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
            socket = s;
            s.connect();
        } catch (Exception e) {
            Log.i("datos", "SerialSocket error al conectar: " + e.getMessage());
            SerialListener l = listener;
            if (l != null)
                l.onSerialConnectError(e);
            cerrar();
            return;
        }
        // disconnect() mientras se conectaba: no se reporta nada
        if (listener == null) {
            cerrar();
            return;
        }
        connected = true;
        SerialListener l = listener;
        if (l != null)
            l.onSerialConnect();

        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while (true) {
                len = in.read(buffer);
                if (len < 0)
                    throw new IOException("connection closed");
                byte[] data = Arrays.copyOf(buffer, len);
                l = listener;
                if (l != null)
                    l.onSerialRead(data);
            }
        } catch (Exception e) {
            connected = false;
            l = listener;
            if (l != null) {
                Log.i("datos", "SerialSocket error al leer: " + e.getMessage());
                l.onSerialIoError(e);
            }
            cerrar();
        }
    }

    // Cierra el socket sin reportar errores
    private void cerrar() {
        connected = false;
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }
}
