/*
 * Shows the status screen for whichever VPN backend was last started and returns to the main
 * screen when that backend reports it has dropped. onResume binds to the four backend services
 * (DigitalResistanceService, OpenVPNService, the Cisco connector and VpnStateService) and
 * registers their listeners; onPause undoes this in the same spirit. Each listener calls
 * showNotConnected only when the stored LAST_SERVICE name matches its own backend, so one
 * backend's events never close the screen for another. The disconnect button does not check
 * LAST_SERVICE; it tears down every backend. While resumed, a main-thread Handler redraws the
 * connection time every 100 ms.
 */
package com.lorvidor.lite.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.lorvidor.lite.Constants;
import com.lorvidor.lite.R;
import com.lorvidor.lite.Services.DigitalResistanceService;
import com.lorvidor.lite.Services.IDigitalResistanceService;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements IDigitalResistanceService so the bound DigitalResistanceService can push events into
 * onResistanceServiceMessage once registerCallback has been called.
 */
public class ConnectedActivity extends AppCompatActivity implements IDigitalResistanceService {



    TextView txtConnectionTime ;
    TextView txtCurrentServer ;
    TextView txtCurrentService ;
    TextView txtUsername ;
    Button btnDisconnect ;
    ImageView imgCountry ;
    /**
     * Handler created on the main thread, so connectionTimeUpdater runs there and may touch views
     * directly.
     */
    Handler timer = new Handler();
     private final Context mContext = this;
    /**
     * These four backend references are filled by their ServiceConnection callbacks or in
     * onResume, and stay null until a bind completes.
     */
    protected DigitalResistanceService mDigitalResistanceService;
    protected IOpenVPNServiceInternal mOpenVPNService;

    private VPNConnector mCiscoConnector;
    private VpnStateService mStrongSwanVPNService;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        // The global JSON objects are null when the process was restarted straight into this
        // screen; the early return matters because none of the views or listeners below get set
        // up.
        if (Constants.UserJsonObject == null  || Constants.SettingsJsonObject==null || Constants.ServicesJsonObject== null ) {
            ShowSplashScreenActivity();
            return;
        }
        txtConnectionTime = findViewById(R.id.txtConnectionTime);
        txtCurrentServer = findViewById(R.id.txtCurrentServer);
        txtCurrentService = findViewById(R.id.txtCurrentService);
        txtUsername = findViewById(R.id.txtUsername);
        imgCountry = findViewById(R.id.imgCountry);

        txtCurrentServer.setText(SharedPreferenceHelper.getSharedPreferenceString(this,"LAST_SERVER",""));
        txtCurrentService.setText(SharedPreferenceHelper.getSharedPreferenceString(this,"LAST_SERVICE",""));
        txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this,"USERNAME",""));
         btnDisconnect = findViewById(R.id.btn_disconnect);
         SharedPreferenceHelper.getSharedPreferenceString(this,"COUNTRY_CODE","");


        // Each backend is stopped inside its own try block, so a null or unbound reference for one
        // backend does not stop the others from being torn down.
        btnDisconnect.setOnClickListener(v->{

            // Disconnect Strongswan

            if (mStrongSwanVPNService != null)
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            try {
                mStrongSwanVPNService.disconnect();
            }catch (Exception e){}
            try{
                // The DISCONNECT_ACTION intent reaches the charon service directly, so that tunnel
                // is asked to stop even if the VpnStateService binding never completed.
                Intent startIntent = new Intent(this ,CharonVpnService.class);
                startIntent.setAction(CharonVpnService.DISCONNECT_ACTION);
                startService(startIntent);
            }catch (Exception e){}
            // Disconnect Digital Resistance
            try {
                // The service is stopped through stopService first, then its bound instance is
                // asked to kill its child processes and stop itself.
                stopService(new Intent(mContext, DigitalResistanceService.class));
                mDigitalResistanceService.killProcesses();
                mDigitalResistanceService.stopSelf();
            }catch (Exception e){}

            // Disconnect Cisco
            try {


                mCiscoConnector.stop();
                mCiscoConnector.service.stopVPN();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Disconnect OpenVpn
            try
            {
                if (mOpenVPNService != null) {
                    mOpenVPNService.stopVPN(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The profile is marked disconnected before the service is stopped, so
                // ProfileManager no longer reports it as the connected profile.
                ProfileManager.setConntectedVpnProfileDisconnected(mContext);
                Intent intent = new Intent(mContext, OpenVPNService.class);
                intent.setAction(OpenVPNService.DISCONNECT_VPN);
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached whether or not any of the teardown steps above threw.
            showNotConnected();
        });

        timer.postDelayed(connectionTimeUpdater,100);
    }
    /**
     * CLEAR_TOP with NEW_TASK drops the activities above the splash screen, and finish removes
     * this one, so Back cannot return here without data.
     */
    private void ShowSplashScreenActivity() {
        Intent splashIntent = new Intent(this, SplashScreenActivity.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splashIntent);
        finish();
    }
    /**
     * The StrongSwan listener is removed first so that later state changes cannot call back into
     * this finishing activity and launch MainActivity again.
     */
    private void showNotConnected()
    {
        if (mStrongSwanVPNService != null && mStrongSwanServiceConnection != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    /**
     * Returns null when no service has been stored, since null is the default passed in.
     */
    private String getLastService()
    {
        return SharedPreferenceHelper.getSharedPreferenceString(this,"LAST_SERVICE",null);
    }

    /**
     * If the service is already connected when the bind completes, shows a dialog telling the user
     * to point their messaging app at the local SOCKS5 proxy.
     */
    private final ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDigitalResistanceService = ((DigitalResistanceService.LocalBinder)service).getService();
            mDigitalResistanceService.registerCallback(ConnectedActivity.this);
            if (mDigitalResistanceService.isConnected() )
            {


                AlertDialog alert = new AlertDialog.Builder(mContext)
                        .setMessage("Tap on Set Proxy to set the proxy in your telegram\nOr Manually Enter 127.0.0.1:9090 as your Socks5 Proxy")
                        .setTitle("Telegram Proxy")
                        .setPositiveButton("Set Proxy", (dialog, which) -> {
                            // ACTION_VIEW lets whichever installed app handles this proxy link
                            // configure the proxy itself.
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://t.me/socks?server=127.0.0.1&port=9090"));
                            startActivity(viewIntent);
                        })
                        .create();
                alert.show();
            }
        }

        // The callback is removed before the reference is cleared, so the service stops calling
        // into this activity.
        public void onServiceDisconnected(ComponentName className) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;

        }
    };
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            mStrongSwanVPNService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The listener is registered as soon as the binder arrives, so state changes start
            // flowing only after the bind completes.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder)service).getService();
            if (mStrongSwanVPNService != null)
                mStrongSwanVPNService.registerListener(mStrongSwanListener);

        }
    };

    /**
     * Acts only when the last service was "openspeed+"; any state other than CONNECTED, including
     * transitional ones, ends this screen.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener()
    {

        @Override
        public void stateChanged()
        {
            Log.d("Strongswan",String.format("%s:%s",mStrongSwanVPNService.getState().toString(),mStrongSwanVPNService.getErrorState().toString()));
            if (!getLastService().toLowerCase().equals("openspeed+"))
                return ;
            if (!mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)) {

                showNotConnected();
            }
        }
    };

    /**
     * Only LEVEL_NOTCONNECTED matters, and only when the last service was "openvpn" or
     * "openspeed"; all other levels are ignored.
     */
    VpnStatus.StateListener mOpenVPNStateListener  = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

            if (level == ConnectionStatus.LEVEL_NOTCONNECTED &&
                    (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("openspeed")))
                showNotConnected();



        }

        // Left empty because this screen does not track which profile UUID is connected.
        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    /**
     * Re-posts itself every 100 ms until onPause removes it, and shows the elapsed-time text that
     * SharedPreferenceHelper derives.
     */
    Runnable connectionTimeUpdater = new Runnable() {
        @Override
        public void run() {

            txtConnectionTime.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));

            timer.postDelayed(this,100);
        }
    };

    /**
     * The last OpenVPN level is checked right away because a disconnect that happened while paused
     * would not reach the listener, which is added only below.
     */
    protected   void  onResume(){
        super.onResume();
        timer.postDelayed(connectionTimeUpdater,100);

        if (VpnStatus.mLastLevel== ConnectionStatus.LEVEL_NOTCONNECTED &&
                (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("openspeed")))
            showNotConnected();
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection,
                Context.BIND_AUTO_CREATE);
        Intent startIntent = new Intent(this, OpenVPNService.class);
        startIntent.setAction(OpenVPNService.START_SERVICE);
        bindService(startIntent, mOpenVPNServiceConnection, Context.BIND_AUTO_CREATE);
        // A new connector is built on each resume and unbound in onPause; its onUpdate closes the
        // screen when the connection state value is 6 and the last service was "cisco".
        mCiscoConnector = new   VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService s) {
                if (s.getConnectionState()== 6 && getLastService().toLowerCase().equals("cisco"))         showNotConnected();
            }
        };
        bindService(new Intent(this, VpnStateService.class), mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);

        try {
            // The listener is static in VpnStatus, so it must be removed in onPause or it would
            // keep a reference to this activity.
            VpnStatus.addStateListener(mOpenVPNStateListener);
        }catch (Exception e ){
            e.printStackTrace();
        }
    }

    protected   void  onStart(){
        super.onStart();

    }

    /**
     * Mirrors onResume by stopping the timer and releasing every binding and listener;
     * unbindService throws when the connection is not bound, which is why each call is wrapped.
     */
    protected   void  onPause(){
        super.onPause();

        timer.removeCallbacks(connectionTimeUpdater);
        try {
            if (mDigitalResistanceService != null)
                mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            VpnStatus.removeStateListener(mOpenVPNStateListener);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Logs the Cisco service's connection state before the connector is unbound.
        if(mCiscoConnector.service != null)
        {
            Log.d("TAG",String.valueOf(mCiscoConnector.service.getConnectionState()));

        }
        mCiscoConnector.unbind();
        try {
            unbindService(mOpenVPNServiceConnection);
        }catch (Exception e){
            e.printStackTrace();
        }



        try {
            unbindService(mStrongSwanServiceConnection);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected   void  onStop(){
        super.onStop();

    }


    /**
     * The binder is cast straight to IOpenVPNServiceInternal, and that reference is what the
     * disconnect button uses to call stopVPN.
     */
    private ServiceConnection mOpenVPNServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mOpenVPNService = null;
        }
    };


    /**
     * Ends the screen on EVENT_NOTCONNECTED only when the last service was "telescope" or
     * "teleplus".
     */
    @Override
    public void onResistanceServiceMessage(String msg, String event) {
        if (event.equals("EVENT_NOTCONNECTED") &&   (getLastService().toLowerCase().equals("telescope") || getLastService().toLowerCase().equals("teleplus")))
            showNotConnected();
    }
    /**
     * Unbinds again after onPause has already done so; the first unbindService that throws skips
     * the remaining calls in the same try, and the exception is swallowed.
     */
    protected void onDestroy(){
        super.onDestroy();
        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);

        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNServiceConnection);
        }catch (Exception e){

        }


    }

}
