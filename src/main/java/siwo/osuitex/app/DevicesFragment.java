/*
 * Shows the bonded Bluetooth devices as a list, each row with the name over the address, and hands
 * the tapped device on to TerminalFragment. onCreate builds the adapter over listItems. onResume
 * then calls refresh, which refills that same list in place and notifies the adapter, so refresh
 * depends on onCreate having run first. When the list is empty, its text tells apart three cases:
 * no adapter, Bluetooth off, and no bonded devices.
 */
package siwo.osuitex.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices by name. Tapping one opens TerminalFragment with the
 * arguments this fragment got, plus "device" with the chosen address.
 */
public class DevicesFragment extends ListFragment {

    /**
     * The adapter and refresh share this list. It is cleared and refilled, never replaced, so the
     * adapter keeps pointing at the current contents.
     */
    private final ArrayList<BluetoothDevice> listItems = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> listAdapter;

    public DevicesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cada fila: nombre arriba, direccion abajo
        listAdapter = new ArrayAdapter<BluetoothDevice>(requireContext(), 0, listItems) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                BluetoothDevice device = listItems.get(position);
                // The super constructor gets resource id 0 because this method inflates the
                // two-line layout itself. A recycled view is reused as it is, and only its texts
                // are reset.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                // nombre turns a null or unreadable name into "", so a device without a name shows
                // an empty first line instead of failing.
                text1.setText(nombre(device));
                text2.setText(device.getAddress());
                return view;
            }
        };
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    // Vuelve a leer los dispositivos vinculados
    void refresh() {
        listItems.clear();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            setEmptyText("<Bluetooth no disponible>");
        } else if (!bluetoothAdapter.isEnabled()) {
            setEmptyText("<Bluetooth desactivado>");
        } else {
            try {
                Set<BluetoothDevice> vinculados = bluetoothAdapter.getBondedDevices();
                // A null set leaves the list empty, and the no-devices text is shown.
                if (vinculados != null)
                    listItems.addAll(vinculados);
                // Por nombre; a igual nombre, por direccion
                Collections.sort(listItems, (a, b) -> {
                    // Names compare ignoring case, so "hc-05" and "HC-05" tie and the smaller
                    // address string goes first. Nameless devices sort as "" ahead of all named
                    // ones.
                    int c = nombre(a).compareToIgnoreCase(nombre(b));
                    return c != 0 ? c : a.getAddress().compareTo(b.getAddress());
                });
            } catch (SecurityException e) {
                Log.i("datos", "Devices sin permiso Bluetooth: " + e.getMessage());
                // Clearing drops anything added before the exception, so a partial list is never
                // shown.
                listItems.clear();
            }
            // This is set in every enabled case but only appears when the list ends up empty.
            setEmptyText("<Sin dispositivos vinculados>");
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        BluetoothDevice device = listItems.get(position);
        Log.i("datos", "Devices elegido " + device.getAddress());
        // Copying keeps this fragment's own arguments unchanged while "device" is added. With no
        // arguments, a fresh Bundle is used.
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        args.putString("device", device.getAddress());
        Fragment fragment = new TerminalFragment();
        fragment.setArguments(args);
        // Because the transaction is added to the back stack, Back returns to this list, and its
        // onResume reads the bonded devices again.
        getParentFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
    }

    // Nombre visible; nunca null
    private static String nombre(BluetoothDevice device) {
        String n = null;
        try {
            n = device.getName();
        } catch (SecurityException ignored) {
        }
        return n != null ? n : "";
    }
}
