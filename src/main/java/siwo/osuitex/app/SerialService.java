package siwo.osuitex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Keeps the serial link alive while the screen is away. Socket callbacks are moved to the main
 * thread and handed to the attached listener, or queued until one attaches. While connected the
 * service runs in the foreground with a notification.
 */
public class SerialService extends Service implements SerialListener {

    class SerialBinder extends Binder {
        SerialService getService() {
            return SerialService.this;
        }
    }

    private enum QueueType { Connect, ConnectError, Read, IoError }

    // Evento guardado mientras no hay listener
    private static class QueueItem {
        final QueueType type;
        final byte[] data;
        final Exception e;

        QueueItem(QueueType type, byte[] data, Exception e) {
            this.type = type;
            this.data = data;
            this.e = e;
        }
    }

    private final Handler mainLooper;
    private final IBinder binder;
    private final ArrayDeque<QueueItem> queue;

    private SerialSocket socket;
    private SerialListener listener;
    private volatile boolean connected;

    public SerialService() {
        mainLooper = new Handler(Looper.getMainLooper());
        binder = new SerialBinder();
        queue = new ArrayDeque<>();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * Api
     */
    void connect(SerialSocket socket) throws IOException {
        socket.connect(this);
        this.socket = socket;
        connected = true;
    }

    void disconnect() {
        connected = false;  // ignorar datos y errores mientras se desconecta
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
        quitarNotificacion();
    }

    void write(byte[] data) throws IOException {
        if (!connected || socket == null)
            throw new IOException("not connected");
        socket.write(data);
    }

    /**
     * Main thread only. Events queued while nobody listened are handed over in order.
     */
    void attach(SerialListener listener) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
            throw new IllegalArgumentException("not in main thread");
        this.listener = listener;
        // Copia, por si un callback vuelve a tocar la cola
        ArrayList<QueueItem> pendientes = new ArrayList<>(queue);
        queue.clear();
        for (QueueItem item : pendientes)
            despachar(listener, item);
    }

    void detach() {
        listener = null;
    }

    /*
     * SerialListener: llegan desde el hilo del socket
     */
    @Override
    public void onSerialConnect() {
        entregar(new QueueItem(QueueType.Connect, null, null));
    }

    @Override
    public void onSerialConnectError(Exception e) {
        entregar(new QueueItem(QueueType.ConnectError, null, e));
    }

    @Override
    public void onSerialRead(byte[] data) {
        entregar(new QueueItem(QueueType.Read, data, null));
    }

    @Override
    public void onSerialIoError(Exception e) {
        entregar(new QueueItem(QueueType.IoError, null, e));
    }

    // En el hilo principal: al listener, o a la cola mientras no haya ninguno
    private void entregar(QueueItem item) {
        mainLooper.post(() -> {
            if (!connected)
                return;
            if (item.type == QueueType.Connect)
                crearNotificacion();
            if (listener != null)
                despachar(listener, item);
            else
                queue.add(item);
        });
    }

    private static void despachar(SerialListener listener, QueueItem item) {
        switch (item.type) {
            case Connect:       listener.onSerialConnect(); break;
            case ConnectError:  listener.onSerialConnectError(item.e); break;
            case Read:          listener.onSerialRead(item.data); break;
            case IoError:       listener.onSerialIoError(item.e); break;
        }
    }

    /*
     * Notificacion del servicio en primer plano
     */
    private void crearNotificacion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                    "Servicio en segundo plano", NotificationManager.IMPORTANCE_LOW);
            canal.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(canal);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Tocar la notificacion abre la app; "Desconectar" avisa al receptor de SerialSocket
        Intent abrirIntent = new Intent()
                .setClassName(this, Constants.INTENT_CLASS_MAIN_ACTIVITY)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent abrirPendingIntent = PendingIntent.getActivity(this, 1, abrirIntent, flags);
        PendingIntent desconectarPendingIntent = PendingIntent.getBroadcast(this, 1,
                new Intent(Constants.INTENT_ACTION_DISCONNECT), flags);

        Notification notification = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Conectado")
                .setContentIntent(abrirPendingIntent)
                .setOngoing(true)
                .addAction(new NotificationCompat.Action(0, "Desconectar", desconectarPendingIntent))
                .build();
        try {
            startForeground(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE, notification);
        } catch (Exception ex) {
            // Sin primer plano el enlace sigue, solo puede cerrarse antes en segundo plano
            Log.i("datos", "SerialService sin primer plano: " + ex.getMessage());
        }
    }

    private void quitarNotificacion() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE);
    }
}
