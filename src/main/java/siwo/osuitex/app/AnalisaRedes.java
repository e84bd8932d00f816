package siwo.osuitex.app;

import android.util.Log;

import java.io.IOException;

public class AnalisaRedes {
    boolean hayred;

    public boolean isHayred() {
        Log.i("redes","Analizando");
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process proceso = runtime.exec(System.getProperty("osuitex.ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            // Blocks until the ping exits. Exit status 0 means a reply came back, and any other
            // status sets false.
            int valor = proceso.waitFor();
            proceso.destroy();
            Log.i("redes","Ping :"+ String.valueOf(valor));
            if(valor==0)
                hayred=true;
            else
                hayred=false;
        }
        catch(IOException e){Log.i("redes",String.valueOf(e.getMessage()));}
        catch(InterruptedException e){Log.i("redes",String.valueOf(e.getMessage())); Thread.currentThread().interrupt();}

        // After an exception hayred keeps its previous value, which is false on first use.
        return hayred;
    }
}
