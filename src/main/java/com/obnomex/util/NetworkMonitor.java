/*
 * Process-wide singleton that follows connectivity through the CONNECTIVITY_ACTION broadcast and
 * answers queries about the current network. init must run first: it stores the application
 * context and then builds the instance, whose constructor registers the receiver with that
 * context; before init, get() returns null. Each query reads the ConnectivityManager fresh, maps
 * the active NetworkInfo to a NETWORK value with getNetworkShortStatus, and for the active and
 * download checks hands the decision to the replaceable NetworkPolicy. On relevant broadcasts the
 * mapped state is logged and posted through EV under EV_NETWORK_STATUS_UPDATE.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

import java.util.HashSet;
import java.util.Set;

public class NetworkMonitor extends BroadcastReceiver {


    /**
     * Event name used with EV.post; the payload posted with it is a NETWORK value.
     */
    public static final String EV_NETWORK_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";


    public enum NETWORK {NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER}
    ;



    private static final String TAG = "NetworkMonitor";


    /**
     * This field and mAppContext are set by init and only while still null, so the first context
     * and instance are kept.
     */
    private static NetworkMonitor mInstance;
    private static Context mAppContext;

    /**
     * Decides whether the network counts as active or fit for download; setPolicy falls back to
     * DefaultNetworkPolicy when given null.
     */
    protected NetworkPolicy mPolicy;

    protected NetworkMonitor() {
        // Needs mAppContext already set, which init guarantees by assigning it before constructing
        // the instance.
        ContextCompat.registerReceiver(mAppContext, this,
                getBroadcastIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
        mPolicy = new DefaultNetworkPolicy();
    }

    public static NetworkMonitor get() {
        return mInstance;
    }

    private IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private NETWORK getNetworkShortStatus(NetworkInfo activeNetwork) {
        // Only a connected network is classified; null or not-yet-connected info gives NONE. Any
        // type other than ethernet, Wi-Fi, Bluetooth and mobile, such as TYPE_VPN, gives OTHER.
        if (activeNetwork != null && activeNetwork.isConnected())
            if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                return NETWORK.ETHERNET;
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return NETWORK.WIFI;
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                return NETWORK.BLUETOOTH;
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return NETWORK.MOBILE;
            else
                return NETWORK.OTHER;
        else
            return NETWORK.NONE;
    }

    /// STATIC/////
    public static void init(Context appContext) {
        // Repeat calls keep the first context and instance; the context must be stored before the
        // constructor runs, because the constructor registers with it.
        if (mAppContext == null) {
            mAppContext = appContext.getApplicationContext();
        }
        if (mInstance == null) {
            mInstance = new NetworkMonitor();
        }
    }

    public static String networkToString(NETWORK net){
        // Text form used in log lines; the default branch covers OTHER.
        switch (net) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case BLUETOOTH:
                return "BLUETOOTH";
            case ETHERNET:
                return "ETHERNET";
            case WIFI:
                return "WIFI";
            default:
                return "OTHER";
        }
    }


    /////////////////
    protected ConnectivityManager cm() {
        return ((ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public void fireNetworkStatusUpdate() {
        // Posts the current mapped state on demand, without waiting for a broadcast.
        EV.post(EV_NETWORK_STATUS_UPDATE, getActiveNetwork());
    }


    public NETWORK getActiveNetwork() {
        ConnectivityManager connManager = cm();
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return getNetworkShortStatus(activeNetwork);

    }

    /**
     * Collects the type of every network the system reports, not only the active one; the set
     * removes duplicates, so two Wi-Fi networks add WIFI once. A null or empty list returns an
     * empty set and skips the telephony check.
     */
    public Set<NETWORK> getDeviceNetworkCapabilities() {
        ConnectivityManager connManager = cm();
        Set<NETWORK> res = new HashSet<NETWORK>();
        Network[] availableNetworks = connManager.getAllNetworks();
        if (availableNetworks == null || availableNetworks.length == 0)
            return res;
        for (int i = 0; i < availableNetworks.length; i++) {
            Network n = availableNetworks[i];
            NetworkInfo nInfo = connManager.getNetworkInfo(n);
            int type = nInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    res.add(NETWORK.BLUETOOTH);
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    res.add(NETWORK.ETHERNET);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    res.add(NETWORK.WIFI);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    res.add(NETWORK.MOBILE);
                    break;
                default:
                    res.add(NETWORK.OTHER);
            }
        }
        // Without a mobile network listed, the device still counts as mobile-capable when
        // telephony reports a GSM or CDMA phone type; any failure while asking leaves the set
        // unchanged.
        if (!res.contains(NETWORK.MOBILE)) {
            try {
                int phoneType = ((TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA || phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    res.add(NETWORK.MOBILE);
                }
            } catch (Throwable e) {
            }
        }
        return res;

    }


    public boolean isNetworkActive() {
        ConnectivityManager connManager = cm();
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // The policy gets both the mapped state and the raw info, which is null when no network is
        // active.
        return mPolicy.networkActive(getNetworkShortStatus(activeNetwork), activeNetwork);
    }

    public boolean isNetworkProperForDownload() {
        ConnectivityManager connManager = cm();
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return mPolicy.networkProperFordownload(getNetworkShortStatus(activeNetwork), activeNetwork);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connManager = cm();
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                // Broadcasts also arrive during transitions; an update is posted only when there
                // is no active network, it is connected, or the intent reports no connectivity, so
                // a network that is still connecting posts nothing.
                if (activeNetwork == null || activeNetwork.isConnected() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                        ) {
                    NETWORK state = getActiveNetwork();
                    FLog.log(TAG, "NETWORK_STATUS_UPDATE: " + networkToString(state));
                    EV.post(EV_NETWORK_STATUS_UPDATE, state);
                }
            } else {
                FLog.log(TAG, "Invalid broadcast received: " + intent.getAction());
            }

        } catch (Throwable ex) {
            // Any failure, including a null action, is logged instead of leaving onReceive.
            FLog.log(TAG, "Error handling nm broadcast", ex);
        }

    }


    public void setPolicy(NetworkPolicy policy) {
        if (policy == null)
            policy = new DefaultNetworkPolicy();
        mPolicy = policy;
    }

    /**
     * When inactive, ifNotActive is posted to the main looper so it runs on the UI thread whatever
     * thread called; the result returns at once, before that runnable runs.
     */
    public boolean isNetworkActive(Runnable ifNotActive) {
        boolean act = isNetworkActive();
        if (!act) {
            if (ifNotActive != null)
                try {
                    new Handler(Looper.getMainLooper()).post(ifNotActive);
                } catch (Throwable e) {
                }
        }
        return act;
    }

    public boolean isNetworkProperForDownload(Runnable ifNotProper) {
        boolean act = isNetworkProperForDownload();
        if (!act) {
            if (ifNotProper != null)
                try {
                    // Same flow as isNetworkActive(Runnable), but driven by the download check.
                    new Handler(Looper.getMainLooper()).post(ifNotProper);
                } catch (Throwable e) {
                }
        }
        return act;
    }

    /**
     * Treats any connected network as both active and fit for download, so mobile data counts as
     * fit for download too.
     */
    class DefaultNetworkPolicy implements NetworkPolicy {

        @Override
        public boolean networkActive(NETWORK shortStatus, NetworkInfo activeNetwork) {
            return shortStatus != NETWORK.NONE;
        }

        @Override
        public boolean networkProperFordownload(NETWORK shortStatus, NetworkInfo activeNetwork) {
            return networkActive(shortStatus, activeNetwork);
        }

    }


    /// INTERFACES

    public interface NetworkPolicy {
        /**
         * shortStatus is already derived from activeNetwork, which may be null.
         */
        public boolean networkActive(NETWORK shortStatus, NetworkInfo activeNetwork);

        /**
         * Whether the active network is suitable for downloading.
         */
        public boolean networkProperFordownload(NETWORK shortStatus, NetworkInfo activeNetwork);
    }


}
