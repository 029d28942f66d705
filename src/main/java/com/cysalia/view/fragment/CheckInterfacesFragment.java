/*
 * Lets the user turn on WiFi and Bluetooth when either is off, then returns control to
 * JoinChannel.checkInterfaces. The WiFi button enables WiFi and starts a WifiChecker that polls
 * every second until WiFi is connected, stores the device's address, and either shows the
 * Bluetooth button or closes the dialog. The Bluetooth button starts the system enable request
 * from the host activity, so bluetoothEnable and bluetoothDisable are the public entry points for
 * whoever receives that result. Button and progress visibilities and the polling flag are saved in
 * the instance state, so a recreated dialog restores its buttons and restarts polling. The back
 * key also calls checkInterfaces, but only once, guarded by canceled.
 */
package com.cysalia.view.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysalia.R;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.NetworkUtils;
import com.cysalia.view.JoinChannel;

/**
 * Dialog that offers to turn on WiFi and Bluetooth. Closing, or the first back key, hands
 * control back to JoinChannel.checkInterfaces.
 */
public class CheckInterfacesFragment extends DialogFragment {

    /**
     * Bundle keys for the saved visibilities of the progress bar and both buttons, and for the
     * polling flag.
     */
    private static final String PARAM_PROGRESS = "progress";
    private static final String PARAM_WIFI = "wifi";
    private static final String PARAM_BLUETOOTH = "bluetooth";
    private static final String PARAM_WIFI_CONNECTING = "wifi_connecting";

    /**
     * Request code for the Bluetooth enable request; the result goes to the host activity, since
     * the request is started from it.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 100;

    private LocalContext lContext;

    private View progress;
    private View wifiBtn;
    private View bluetoothBtn;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private Handler wifiCheckHandler = new Handler();
    /**
     * True from a WiFi button click until a WifiChecker sees WiFi connected; saved so polling can
     * resume after recreation.
     */
    private boolean wifiConnecting = false;
    /**
     * onKey fires for both the down and up events of a single back press; this flag keeps
     * checkInterfaces from being called twice.
     */
    private boolean canceled = false;

    public CheckInterfacesFragment() {
    }

    /**
     * Shows the bluetooth button again and closes the dialog if WiFi is already connected
     */
    public void bluetoothDisable() {
        progress.setVisibility(View.GONE);
        bluetoothBtn.setVisibility(View.VISIBLE);
        if (NetworkUtils.WiFiIsConnected(getActivity())) {
            // close is posted to run on a later pass of the view's queue, after this method has
            // finished updating the views.
            progress.post(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        } else {
            wifiBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the bluetooth address and closes the dialog if WiFi is already connected
     */
    public void bluetoothEnable() {
        progress.setVisibility(View.GONE);
        bluetoothBtn.setVisibility(View.GONE);
        // Bluetooth is on at this point, so the adapter's address is stored on the local device
        // for later use.
        lContext.getMyDevice().setBluetoothAddress(bluetoothAdapter.getAddress());
        if (NetworkUtils.WiFiIsConnected(getActivity())) {
            progress.post(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        } else {
            wifiBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("WifiManagerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lContext = LocalContext.getInstance(getActivity());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.check_interfaces_title);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && !canceled) {
                    canceled = true;
                    ((JoinChannel) getActivity()).checkInterfaces();
                }
                // Returning false leaves the back key to the dialog's default handling, so the
                // dialog still closes.
                return false;
            }

        });

        View view = inflater.inflate(R.layout.check_interfaces_layout,
                container, false);
        bluetoothBtn = view.findViewById(R.id.bluetoothBtn);
        bluetoothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothBtn.setVisibility(View.GONE);
                wifiBtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Both buttons hide and the progress bar shows until the host reports the result
                // through bluetoothEnable or bluetoothDisable.
                getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            }
        });

        wifiBtn = view.findViewById(R.id.wifiBtn);
        wifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothBtn.setVisibility(View.GONE);
                wifiBtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                wifiConnecting = true;
                // Enabling WiFi does not mean it is connected, so the first check is scheduled one
                // second later and WifiChecker keeps rescheduling itself.
                wifiManager.setWifiEnabled(true);
                wifiCheckHandler.postDelayed(new WifiChecker(v.getContext()), 1000);
            }
        });
        progress = view.findViewById(R.id.progressBar);
        // On a fresh start only the buttons for interfaces that are not ready are shown; a null
        // adapter means the device has no Bluetooth, so that button is left alone.
        if (savedInstanceState == null) {
            if (!NetworkUtils.WiFiIsConnected(getActivity())) {
                wifiBtn.setVisibility(View.VISIBLE);
            }
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Visibilities are restored as the saved View constants, e.g. GONE for a button that
            // was hidden before recreation.
            progress.setVisibility(savedInstanceState.getInt(PARAM_PROGRESS));
            bluetoothBtn.setVisibility(savedInstanceState.getInt(PARAM_BLUETOOTH));
            wifiBtn.setVisibility(savedInstanceState.getInt(PARAM_WIFI));
            wifiConnecting = savedInstanceState.getBoolean(PARAM_WIFI_CONNECTING);
            if (wifiConnecting) {
                // onDestroyView removed any pending checks, so polling must be started again here
                // if it was in progress.
                wifiCheckHandler.postDelayed(new WifiChecker(getActivity()), 1000);
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PARAM_PROGRESS, progress.getVisibility());
        outState.putInt(PARAM_WIFI, wifiBtn.getVisibility());
        outState.putInt(PARAM_BLUETOOTH, bluetoothBtn.getVisibility());
        outState.putBoolean(PARAM_WIFI_CONNECTING, wifiConnecting);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Polling for WiFi ends with the dialog; a recreated dialog starts it again from its state.
        wifiCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Dismisses first, then calls the activity's checkInterfaces, which assumes the host is a
     * JoinChannel.
     */
    private void close() {
        dismiss();
        ((JoinChannel) getActivity()).checkInterfaces();
    }

    /**
     * Checks WiFi once per run on wifiCheckHandler's thread; while WiFi is off it posts a new
     * checker one second later, with no limit on retries. For example, if WiFi connects 3.5
     * seconds after the click, the checks at 1, 2 and 3 seconds reschedule and the one at 4
     * seconds finishes.
     */
    private class WifiChecker implements Runnable {

        private Context context;

        public WifiChecker(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (NetworkUtils.WiFiIsConnected(context)) {
                // The WiFi address is stored on the local device before the flag clears, so a save
                // after this point does not restart polling.
                lContext.getMyDevice().setInetAddress(NetworkUtils.getWiFiAddress(getActivity()));
                wifiConnecting = false;
                // View changes are posted to each view's queue, not made directly.
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
                wifiBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        wifiBtn.setVisibility(View.GONE);
                    }
                });
                // If Bluetooth is still off, its button appears and the dialog stays open;
                // otherwise both interfaces are ready and the dialog closes right away.
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    bluetoothBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothBtn.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    close();
                }
            } else {
                wifiCheckHandler.postDelayed(new WifiChecker(context), 1000);
            }
        }

    }

}
