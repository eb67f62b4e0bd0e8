/*
 * Main screen of a VPN client that works from the service, settings and user JSON objects already
 * loaded into `Constants`. It fills a service spinner from the service keys and a server spinner
 * from that service's enabled servers, and pings the selected server on a worker thread. Pressing
 * connect goes through the `VpnService` consent step into `onActivityResult`, then
 * `connectNormal`, which hands the chosen server to one of several backends: openconnect, blinkt
 * OpenVPN, strongSwan IKEv2, or the local `DigitalResistanceService`. Those services are bound in
 * `onResume` and unbound in `onPause`, and their listeners call `ShowConnectedActivity` once a
 * tunnel is up, which finishes this activity.
 */
package com.lorvidor.lite.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.lorvidor.lite.Constants;
import com.lorvidor.lite.HttpService;
import com.lorvidor.lite.R;
import com.lorvidor.lite.Services.DigitalResistanceService;
import com.lorvidor.lite.Services.IDigitalResistanceService;
import com.lorvidor.lite.Services.OpenVPN;
import com.lorvidor.lite.Services.Strongswan;
import com.lorvidor.lite.Utils.DialogTools;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity
        implements IDigitalResistanceService, NavigationView.OnNavigationItemSelectedListener {

    //region Vars
    private boolean mHasInited = false;
    /**
     * Refresh icon that spins while the cache invalidation request runs; the request callback
     * clears the animation on both success and failure.
     */
    private ImageView mRefresh;
    private Spinner mServicesSpinner, mServersSpinner;
    private Button mConnectButton;
    /**
     * Set at construction so that anonymous classes and lambdas below can reach the activity
     * context without qualifying `MainActivity.this`.
     */
    private Context mContext = this;
    private TextView mExpireDate, mAccountName, mLatency;
    /**
     * `mLoadingDialog` is built in `onCreate`, and `mConnectingDialog` is created lazily by
     * `showConnecting` and reused; `onDestroy` dismisses both and drops them.
     */
    private ProgressDialog mLoadingDialog, mConnectingDialog;
    /**
     * Stays null until `mDigitalResistanceConnection` reports the binding, and is reset when the
     * service disconnects.
     */
    private DigitalResistanceService mDigitalResistanceService;
    /**
     * Binder from the OpenVPN service connection; `stopVPN` uses it only when it is non-null.
     */
    private IOpenVPNServiceInternal mOpenVPNService;
    /**
     * strongSwan state service from its local binder; `connectIKEv2` refuses to connect while it
     * is null.
     */
    private VpnStateService mStrongSwanVPNService;
    //endregion

    private Thread pingThread;
    /**
     * Enabled servers of the selected service, in the same order as the server spinner entries, so
     * a spinner position indexes this list directly.
     */
    private ArrayList<JSONObject> mAvailableServers;

    /**
     * Builds the server spinner labels from each object's `ServerName`; an object without that key
     * is left out.
     */
    private String[] getServersAdapter(List<JSONObject> servers){
        List<String> adapterList = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            try {
                adapterList.add(servers.get(i).getString("ServerName"));
            } catch (Exception e){

            }
        }

        // `toArray` fills the presized array in place and returns it.
        String[] result = new String[adapterList.size()];
        result = adapterList.toArray(result);

        return result;
    }

    /**
     * Click handler for the menu icon that slides the navigation drawer out from the start edge.
     */
    private View.OnClickListener onMenuClicked(){
        return (view) -> {
            DrawerLayout drawer = findViewById( R.id.drawer_layout );
            drawer.openDrawer(GravityCompat.START);
        };
    }

    /**
     * Wraps the base context with Calligraphy so its font handling applies to every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs on the main looper because the ping worker cannot touch views itself; each message it
     * posts replaces the latency text.
     */
    Handler pingHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // `msg.obj` is always the `String` produced by `parsePing`, for example "123ms" or
            // "N/A".
            mLatency.setText((String)msg.obj);
        }
    };

    /**
     * On each server selection it clears the old latency, stops any earlier ping worker, and
     * starts a new one for the chosen server's address.
     */
    private AdapterView.OnItemSelectedListener onServerChanged(){
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                mLatency.setText("");

                // Interrupt plus join makes the old worker finish before a new one starts. The
                // join blocks the UI thread until then, which is bounded by the one-second ping
                // deadline in `doPing`.
                if(pingThread != null){
                    try {
                        pingThread.interrupt();
                        pingThread.join();
                    } catch (Exception e){

                    }
                }

                pingThread = new Thread(()->{
                    try {
                        // `i` is the spinner position, which matches the index in
                        // `mAvailableServers`.
                        String address = mAvailableServers.get(i).getString("Address");

                        // Drops a port suffix so ping gets a bare host, for example
                        // "example.com:443" becomes "example.com".
                        if(address.contains(":")){
                            address = address.split(":")[0];
                        }

                        String result = doPing(address);

                        // The blocking ping cannot be interrupted, so the flag is checked after
                        // each step; a worker superseded by a newer selection then posts nothing.
                        if (pingThread.isInterrupted()) return;

                        result = parsePing(result);

                        if (pingThread.isInterrupted()) return;

                        // Delivers the latency string to `pingHandler` on the main thread.
                        Message message = new Message();
                        message.obj = result;

                        pingHandler.sendMessage(message);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                });

                pingThread.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * When the service changes, the server spinner is rebuilt from that service's entry in
     * `ServicesJsonObject`.
     */
    private AdapterView.OnItemSelectedListener onServiceChanged(){
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String service = mServicesSpinner.getSelectedItem().toString();

                bindServers(service);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * The keys of `ServicesJsonObject`, in iterator order, become the service spinner entries.
     * Afterwards the service stored from the last connection is reselected if it is still offered.
     */
    void bindServices(){
        try {
            Iterator<String> serviceKeys = Constants.ServicesJsonObject.keys();

            List<String> keysList = new ArrayList<>();
            while (serviceKeys.hasNext()){
                keysList.add(serviceKeys.next());
            }

            String[] serviceArr = new String[keysList.size()];
            serviceArr = keysList.toArray(serviceArr);

            ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String>(this, R.layout.service_row, serviceArr);
            serviceAdapter.setDropDownViewResource(R.layout.service_row_drop);
            mServicesSpinner.setAdapter(serviceAdapter);

            // Matches case-insensitively, so a stored "OpenVPN" selects the key "openvpn"; the
            // first match wins and ends the method.
            if(getLastService() != null){
                String lastService = getLastService();
                for (int i = 0; i < keysList.size(); i++) {
                    if(lastService.toLowerCase().equals(keysList.get(i).toLowerCase())){
                        mServicesSpinner.setSelection(i);
                        return;
                    }
                }
            }

        } catch (Exception e){

        }
    }

    /**
     * Rebuilds `mAvailableServers` and the server spinner for one service key. A missing key
     * throws, and the stack trace is logged.
     */
    void bindServers(String service){
       try {
           mLatency.setText("");

           // A fresh list replaces the old one, so spinner positions always refer to the service
           // now shown.
           mAvailableServers = new ArrayList<>();

           JSONArray servers = Constants.ServicesJsonObject.getJSONArray(service);

           for (int i = 0; i < servers.length(); i++) {
               JSONObject server = servers.getJSONObject(i);
               try {
                   // Android's `getString` coerces non-string values, so both a JSON boolean
                   // `true` and the string "true" pass, while "True" does not; an entry without
                   // `Enable` is skipped.
                   if(server.getString("Enable").equals("true")){

                       mAvailableServers.add(server);
                   }
               } catch (Exception e){

               }
           }

           String[] serversArr = getServersAdapter(mAvailableServers);

           ArrayAdapter<String> serverAdapter = new ArrayAdapter<String>(mContext, R.layout.service_row, serversArr);
           serverAdapter.setDropDownViewResource(R.layout.service_row_drop);
           mServersSpinner.setAdapter(serverAdapter);

       } catch (Exception e){
            e.printStackTrace();
       }
    }

    /**
     * Connect button handler. Three services skip the system VPN consent and call
     * `onActivityResult` directly as if consent had been granted.
     */
    private View.OnClickListener onBtnConnectClicked(){
        return (view) -> {

            if(mServicesSpinner.getSelectedItem().toString().toLowerCase().equals("teleplus") ||
                    mServicesSpinner.getSelectedItem().toString().toLowerCase().equals("telescope") ||
                    mServicesSpinner.getSelectedItem().toString().toLowerCase().equals("shadowgram")
            ){
                onActivityResult(VPN_REQUEST, RESULT_OK ,null);

                return;
            }

            // `prepare` returns null when this app already holds VPN consent. Otherwise the
            // returned intent opens the system dialog, and its answer arrives in
            // `onActivityResult` with `VPN_REQUEST`.
            Intent intent = VpnService.prepare(getBaseContext());
            if (intent != null) {

                startActivityForResult(intent, VPN_REQUEST);
            }
            else {
                this.onActivityResult(VPN_REQUEST, RESULT_OK, null);
            }
        };
    }

    /**
     * Shows the server-supplied message once for each message version; the last acknowledged
     * version is kept under "MESSAGE" and defaults to 0.
     */
    private void checkMessages(){
        try{
            int messageVersion = Integer.valueOf(Constants.SettingsJsonObject.getString("AndroidLiteMessageVersion"));
            String message = Constants.SettingsJsonObject.getString("AndroidLiteMessage");
            String link = Constants.SettingsJsonObject.getString("AndroidLiteMessageLink");

            int sharedPreference = SharedPreferenceHelper.getSharedPreferenceInt(mContext, "MESSAGE", 0);

            // Example: if 3 is stored and the server sends "4", the dialog appears, and pressing
            // OK stores 4 so it is not shown again. A missing key or a non-numeric version throws
            // and skips the whole check.
            if(sharedPreference < messageVersion){
                // The dialog cannot be cancelled, so only OK dismisses it and records the version.
                new AlertDialog.Builder(this)
                        .setTitle("LorviDor")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", (di, i) -> {
                            SharedPreferenceHelper.setSharedPreferenceInt(mContext, "MESSAGE", messageVersion);

                            // The link is optional; when it is empty, OK only records the version.
                            if(link != null && !link.equals("")){
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                            }

                            di.dismiss();
                        })
                        .create().show();
            }


        } catch (Exception e){

        }
    }

    /**
     * Compares the built-in version number with `AndroidLiteAppVersion` from settings. For
     * example, "1103" triggers the dialog, while an equal or lower value does nothing.
     */
    private void checkUpdates(){
        try{
            int currentVersion = 1102;
            int newVersion = Integer.valueOf(Constants.SettingsJsonObject.getString("AndroidLiteAppVersion"));

            final String link = Constants.SettingsJsonObject.getString("AndroidLiteAppUrl");
            // `Boolean.valueOf` gives true only for "true" in any letter case; any other text
            // means the update is optional.
            final Boolean force = Boolean.valueOf(Constants.SettingsJsonObject.getString("AndroidLiteForceUpdate"));

            if(currentVersion < newVersion){

                // With a forced update the dialog cannot be cancelled, and Download opens the link
                // and then finishes this activity.
                new AlertDialog.Builder(this)
                        .setTitle("New Update Available")
                        .setMessage("Please update your application to the latest version")
                        .setCancelable(!force)
                        .setPositiveButton("Download", (di, i) -> {

                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);

                            if(force) {
                                di.dismiss();
                                finish();
                            }
                        })
                        .create().show();
            }


        } catch (Exception e){

        }
    }

    /**
     * Runs once after the views are found: the conflict check, then field and spinner binding,
     * then the update and message dialogs, which may appear stacked.
     */
    private void onDataReady(){
        checkPackageConflicts();
        bindFields();
        bindServices();

        checkUpdates();
        checkMessages();
    }

    /**
     * Fills the account and expiry views. An `ExpireAt` of 0 also shows a persistent snackbar
     * whose Recharge action opens the recharge URL and logs out through `performAction`.
     */
    void bindFields(){
        try {
            if(Constants.UserJsonObject.getInt("ExpireAt") == 0){
                Snackbar.make(mConnectButton, "Your Account Will Expire in Less Than 24 Hours", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Recharge", (v) -> {
                            this.performAction("RechargeUrl");
                        }).show();
            }

        } catch (Exception e){

        }

        // The name shown is the stored login name, not a field of the user object.
        mAccountName.setText(SharedPreferenceHelper.getSharedPreferenceString(mContext, "USERNAME", ""));

        try {
            // A missing `ExpiryDate` shows "N/A" instead.
            mExpireDate.setText(Constants.UserJsonObject.getString("ExpiryDate"));
        } catch (Exception e){
            mExpireDate.setText("N/A");
        }
    }

    /**
     * Scans every installed package for any of three fixed package names, and shows one fixed
     * warning dialog if at least one is present.
     */
    private void checkPackageConflicts(){
        try {

            final PackageManager pm = getPackageManager();

            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            boolean shouldAlert = false;

            for (ApplicationInfo packageInfo : packages) {
                String package_name = packageInfo.packageName;

                if(package_name.equals("hotspotshield.android.vpn")){
                    shouldAlert = true;
                }

                if(package_name.equals("hssb.android.free.app")){
                    shouldAlert = true;
                }

                if(package_name.equals("com.psiphon3.subscription")){
                    shouldAlert = true;
                }
            }

            if(shouldAlert){
                new androidx.appcompat.app.AlertDialog.Builder(mContext)
                        .setMessage("لطفا برای اتصال درست  و بدون قطعی به سرور ها،  حتما برنامه های  وی پی ان رایگان مانند هات اسپات شیلد و سایفون رو پاک کنید. در غیر اینصورت دچار اختلال در اتصال میشوید.")
                        .setTitle("هشدار")
                        .setPositiveButton("OK", (di, i) -> {
                            di.dismiss();
                        })
                        .create().show();
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs the system ping for one packet with a one-second deadline. It returns the whole
     * standard output with a newline after each line, or "" if starting or reading the process
     * throws.
     */
    private String doPing(String host){
        try {
            Runtime runtime = Runtime.getRuntime();

            String command = "/system/bin/ping -w 1 -c 1 " + host;

            Process process = runtime.exec(command);

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String buffer = "";
            String result = "";


            // Reads until end of stream, so it returns only after the ping process has closed its
            // output.
            while ((buffer = bufferedReader.readLine()) != null) {
                result = result + buffer + "\n";
            }

            process.destroy();
            bufferedReader.close();

            return result;
        } catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Pulls the average round trip out of ping output and returns "N/A" when the summary is
     * absent, as for the "" that `doPing` returns on failure.
     */
    private String parsePing(String pingResult){
        Pattern re = Pattern.compile("1 packets transmitted, (.*) received, (.*)% packet loss, time (.*)ms");

        Pattern avg = Pattern.compile("rtt min\\/avg\\/max\\/mdev = (.*)\\/(.*)\\/(.*)\\/(.*) ms");
        Matcher matcher = re.matcher(pingResult);

        String latency = "N/A";
        if (matcher.find()){
            // Group 2 is the loss percentage; "100" means no reply, so "N/A" is kept.
            if(matcher.group(2).equals("100"))
                return latency;

            matcher = avg.matcher(pingResult);
            if (matcher.find()) {
                // Group 2 of the rtt line is the average. For example, "123.456" is cut to its
                // first three characters, "123", and becomes "123ms".
                latency = matcher.group(2);
                if(latency.length() > 3)
                    latency = latency.substring(0, 3);

                latency = latency + "ms";
            }
        }

        return latency;
    }

    //region HTTP
    private okhttp3.Callback onCacheInvalidated(){
        // OkHttp runs these callbacks off the main thread, so every view or dialog change is
        // posted with `runOnUiThread`.
        return new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

                runOnUiThread(()->mRefresh.clearAnimation());
                runOnUiThread(()->{
                    DialogTools.showError(MainActivity.this,
                            "Unable to clear your cache at this moment",
                            true);
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                runOnUiThread(()->mRefresh.clearAnimation());
                // Closing only releases the body; `code()` is still readable afterwards.
                response.close();

                // A 200 reply sends the user back through the splash screen, which reloads the
                // data; any other code only stops the spinner.
                if(response.code() == 200){
                    ShowSplashScreenActivity();
                    finish();
                }
            }
        };
    }

    private okhttp3.Callback getOpenVPNCallback(){
          // Fetches the OpenVPN profile text. The body is read on the network thread, and parsing
          // happens on the UI thread in `onOpenVPNProfile`; every failure path dismisses the
          // connecting dialog and shows an error.
          return new okhttp3.Callback() {
              @Override
              public void onFailure(okhttp3.Call call, IOException e) {
                  runOnUiThread(()->{
                      if(mConnectingDialog != null && !isFinishing())
                          mConnectingDialog.dismiss();

                      DialogTools.showError(MainActivity.this,
                              "Unable to retrieve vpn profile", true);
                  });
              }

              @Override
              public void onResponse(okhttp3.Call call, okhttp3.Response response) {

                 try {
                     if(response.code() == 200){
                         // `string()` reads the whole body and closes it, so it must run here on
                         // the network thread before the UI thread gets the text.
                         String profile = response.body().string();

                         runOnUiThread(() -> onOpenVPNProfile(profile));

                     } else {
                         response.close();

                         runOnUiThread(()->{
                             dismissConnecting();
                             DialogTools.showError(MainActivity.this,
                                     "Unable to retrieve vpn profile", true);
                         });

                     }
                 } catch (Exception e){
                     runOnUiThread(()->{
                         if(mConnectingDialog != null && !isFinishing())
                             mConnectingDialog.dismiss();

                         DialogTools.showError(MainActivity.this,
                                 "Invalid Server response", true);
                     });
                 }

              }
          };
    }
    //endregion

    //region Events
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each menu id maps to a settings key whose URL `performAction` opens; logout instead
        // clears the session. The drawer is closed afterwards, and returning true marks the item
        // as selected.
        int id = item.getItemId();

        if (id == R.id.nav_website) {
            this.performAction("HomePage");
        } else if (id == R.id.nav_telegram_channel) {
            this.performAction("TelegramChannel");
        } else if (id == R.id.nav_change_password) {
            this.performAction("ForgetPassword");
        } else if (id == R.id.nav_support_request) {
            this.performAction("Telegram");
        } else if (id == R.id.nav_logout) {

            Logout();
        }

        DrawerLayout drawer = findViewById( R.id.drawer_layout );
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise falls through to the default
        // behaviour.
        DrawerLayout drawer = findViewById( R.id.drawer_layout );

        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // All three static objects must be loaded, for example they are null again after the
        // process is recreated. Without them, the splash screen is shown to load them and this
        // activity finishes.
        if(Constants.ServicesJsonObject == null ||
                Constants.SettingsJsonObject == null ||
                Constants.UserJsonObject == null){

            ShowSplashScreenActivity();

            // The rest of setup reads those objects, so it must not run.
            return;
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage("Loading");
        mLoadingDialog.setCancelable(false);

        mExpireDate = findViewById( R.id.txtExpireDate );
        mAccountName = findViewById( R.id.txtConnectionTime );
        mServersSpinner = findViewById( R.id.spnServers );
        mServicesSpinner = findViewById( R.id.spnServices );
        mConnectButton = findViewById( R.id.btnConnect );
        mLatency = findViewById( R.id.txtLatency );

        ImageView menuBtn =  findViewById( R.id.imgShowMenu );
        mRefresh =  findViewById( R.id.imgRefresh );

        // Starts an endless 2-second spin around the icon's centre and sends the cache
        // invalidation request with the stored credentials; `onCacheInvalidated` stops the spin.
        mRefresh.setOnClickListener((v)->{
            RotateAnimation rotate = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(RotateAnimation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            v.startAnimation(rotate);

            HttpService.getHttpClientClearText().newCall(
                    HttpService.getInvalidateCacheRequest(
                            HttpService.Cache_URL,
                            SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "USERNAME", ""),
                            SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "PASSWORD", "")
                    )
            ).enqueue(onCacheInvalidated());
        });

        menuBtn.setOnClickListener(onMenuClicked());

        mConnectButton.setOnClickListener(onBtnConnectClicked());

        mAccountName.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));

        // The spinners are filled before their listeners are attached below.
        onDataReady();

        mServicesSpinner.setOnItemSelectedListener(onServiceChanged());
        mServersSpinner.setOnItemSelectedListener(onServerChanged());

        // Asks to be exempt from battery optimisation only when it is not already granted.
        if(!checkBatteryIgnoring()){
            requestBatteryPermission();
        }
    }
    //endregion

    private void ShowSplashScreenActivity(){
        // Clears any activities above the splash screen in the task and finishes this one, so back
        // does not return here.
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * Drops the user object, opens the login screen, records the logged-out state and closes this
     * screen.
     */
    private void Logout() {
        Constants.UserJsonObject = null;
        Intent newIntent = new Intent(this, LoginActivity.class);
        startActivity(newIntent);

        SharedPreferenceHelper.setLoggedOut(this);
        finish();
    }

    /**
     * Dismissing the dialogs keeps them from outliving the activity window, and the strongSwan
     * listener is removed so the service no longer calls back into it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mLoadingDialog != null)
            mLoadingDialog.dismiss();

        mLoadingDialog = null;

        if(mConnectingDialog != null)
            mConnectingDialog.dismiss();

        mConnectingDialog = null;

        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);

        // `unbindService` throws for a connection that is not bound. The single catch absorbs
        // that, and a throw on one call skips the calls after it.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNConnection);
        } catch (Exception e){

        }

    }


    //region Vpn actions
    void showConnecting(){
        // The dialog is built once and reused. Cancelling it by back or an outside touch runs
        // `onCancelledConnection`, which stops every backend.
        if(mConnectingDialog == null){
            mConnectingDialog = new ProgressDialog(this);
            mConnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectingDialog.setCancelable(true);
            mConnectingDialog.setOnCancelListener(onCancelledConnection());
            mConnectingDialog.setMessage("Connecting To Service...");
        }

        // It is not shown while the activity is finishing, since the window would be going away.
        if(!isFinishing())
            mConnectingDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or the activity is finishing.
     */
    void dismissConnecting(){
        if(mConnectingDialog == null || isFinishing())
            return;

        mConnectingDialog.dismiss();
    }

    /**
     * Runs after VPN consent. It checks that servers exist, stores the service, time, flag and
     * server name, stops local tunnel processes for some services, and then dispatches on the
     * lowercased service name; a name with no case starts nothing.
     */
    void connectNormal(){

        try {
            if(mAvailableServers.size() == 0){
                Snackbar.make(mConnectButton, "Service is disable", Snackbar.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e){

        }

        if(mServersSpinner == null || mServicesSpinner == null ||
                mServersSpinner.getSelectedItem() == null || mServicesSpinner.getSelectedItem() == null)
            return;

        // The spinner position doubles as the index into `mAvailableServers`.
        int index = mServersSpinner.getSelectedItemPosition();

        String service = mServicesSpinner.getSelectedItem().toString();
        // Stored before connecting because the state listeners compare incoming events against
        // this value.
        setLastService(service);

        setConnectionTime();

        try {
            SharedPreferenceHelper.setSharedPreferenceString(this, "COUNTRY_CODE",
                    mAvailableServers.get(index).getString("Flag"));
        } catch (Exception e){

        }

        try {
            setLastServer(mAvailableServers.get(index).getString("ServerName"));
        }catch (JSONException e){
            setLastServer("");
        }

        if(service.toLowerCase().equals("stunnel") ||
                service.toLowerCase().equals("shadowsocks") ||
                service.toLowerCase().equals("speedplus") ||
                service.toLowerCase().equals("shadowgram") ||
                service.toLowerCase().equals("telescope") ||
                service.toLowerCase().equals("teleplus")){

            // Ends any processes the local service still runs before a new local tunnel is
            // started.
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
        }

        switch (service.toLowerCase()){

            case "cisco":
            {
                try {
                    connectCisco(mAvailableServers.get(index).getString("Address"));

                    // Connection success arrives later through `mCiscoConnector.onUpdate`.
                    showConnecting();
                } catch (Exception e){
                    Snackbar.make(mConnectButton, "Unable to establish connection at this moment", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Dismiss", (view) -> {
                            }).show();
                }
            }
            break;

            case "openvpn":
            {
                try {

                    // The `Profile` field holds the URL from which the profile is downloaded
                    // asynchronously.
                    connectOpenVPN(mAvailableServers.get(index).getString("Profile"));

                    showConnecting();
                } catch (Exception e){
                    Snackbar.make(mConnectButton, "Unable to establish connection at this moment", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Dismiss", (view) -> {
                            }).show();
                }
            }
            break;

            case "teleplus":
            {
                connectTelePlus(mAvailableServers.get(index));
            }
            break;

            case "openspeed+":
            {
                connectIKEv2(mAvailableServers.get(index));
            }
            break;

            case "shadowgram":
            {
                connectShadowgram(mAvailableServers.get(index));
            }
            break;

            case "telescope":
            {
                connectTelescope(mAvailableServers.get(index));
            }
            break;
        }
    }

    /**
     * Packs the server's fields into extras for the local service in speedplus mode. A missing key
     * throws before the service starts, which dismisses the dialog; the result comes back through
     * `onResistanceServiceMessage`.
     */
    private void connectTelePlus(JSONObject server){
          Intent intent = new Intent(mContext, DigitalResistanceService.class);

          try {
              intent.putExtra("EVENT_KEY", "CONNECT");
              intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
              intent.putExtra("REMOTE_SERVER", server.getString("Address"));
              intent.putExtra("REMOTE_PORT", server.getString("Port"));
              intent.putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"));
              intent.putExtra("REMOTE_PASSWORD", server.getString("Password"));
              intent.putExtra("REMOTE_PROTOCOL", server.getString("Protocol"));
              intent.putExtra("REMOTE_OBFS", server.getString("Obfs"));
              intent.putExtra("REMOTE_OBFS_PARAM", server.getString("Obfs_param"));
              intent.putExtra("REMOTE_PROTOCOL_PARAM", server.getString("Protocol_param"));

              showConnecting();
              // From Android O on, a service meant to run in the foreground has to be started with
              // `startForegroundService`.
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                  startForegroundService(intent);
              } else {
                  startService(intent);
              }
          } catch (Exception e){
              dismissConnecting();

              Snackbar.make(mConnectButton, "Unable to establish connection at this moment", Snackbar.LENGTH_INDEFINITE)
                      .setAction("Dismiss", (view) -> {
                      }).show();
          }
    }

    /**
     * Starts the local service in stunnel mode with the server address and port plus the user's
     * stored login credentials.
     */
    private void connectTelescope(JSONObject server){
        Intent intent = new Intent(mContext, DigitalResistanceService.class);

        try {
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
            intent.putExtra("REMOTE_SERVER", server.getString("Address"));
            intent.putExtra("REMOTE_PORT", server.getString("Port"));
            intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(mContext, "USERNAME", ""));
            intent.putExtra("LOCAL_PASSWORD",SharedPreferenceHelper.getSharedPreferenceString(mContext, "PASSWORD", ""));

            showConnecting();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e){
            dismissConnecting();

            Snackbar.make(mConnectButton, "Unable to establish connection at this moment", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Dismiss", (view) -> {
                    }).show();
        }
    }

    /**
     * Starts the local service in shadowsocks mode with the server address, port, encryption and
     * password.
     */
    private void connectShadowgram(JSONObject server){
        Intent intent = new Intent(mContext, DigitalResistanceService.class);

        try {
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKS");
            intent.putExtra("REMOTE_SERVER", server.getString("Address"));
            intent.putExtra("REMOTE_PORT", server.getString("Port"));
            intent.putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"));
            intent.putExtra("REMOTE_PASSWORD", server.getString("Password"));

            showConnecting();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e){
            dismissConnecting();

            Snackbar.make(mConnectButton, "Unable to establish connection at this moment", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Dismiss", (view) -> {
                    }).show();
        }
    }

    /**
     * Builds a strongSwan profile for the server and connects through the bound state service; the
     * outcome is reported to `mStrongSwanListener`.
     */
    private void connectIKEv2(JSONObject server){
        try {
            String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");

            boolean shouldRequestAuth = false;
            // Traced through: `ShouldAuth` "false" sets the flag and switches to the shared
            // credentials from settings; "true" or an absent key keeps the user's own credentials.
            if(server.has("ShouldAuth")){
                shouldRequestAuth = !Boolean.valueOf(server.getString("ShouldAuth"));
            }

            if(shouldRequestAuth){
                username = Constants.SettingsJsonObject.getString("SharedUsername");
                password = Constants.SettingsJsonObject.getString("SharedPassword");
            }

            Bundle bundle = Strongswan.createProfile(this, username, password, server.getString("Address"));

            // The service is bound in `onResume`; until the binding arrives, this throws into the
            // error path below.
            if (mStrongSwanVPNService == null)
                throw new Exception("Unknown Service");

            mStrongSwanVPNService.connect(bundle, true);

            showConnecting();
        } catch (Exception e){
            dismissConnecting();

            Snackbar.make(mConnectButton, "Unable to establish connection at this moment", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Dismiss", (view) -> {
                    }).show();
        }
    }

    /**
     * Request code for the VPN consent activity; the connect handler also passes it directly when
     * no consent screen is needed.
     */
    private final int VPN_REQUEST = 1024;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Only a granted consent for this request leads to a connection; a denial does nothing.
        if (result == RESULT_OK && request == VPN_REQUEST) {
            connectNormal();
        }
    }

    /**
     * Before Android M there is no battery optimisation, so the app counts as already exempt.
     */
    boolean checkBatteryIgnoring(){
        Context context = getApplicationContext();
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }

        return true;
    }

    /**
     * If the app is already exempt, the general optimisation settings list is opened; otherwise
     * the system asks the user to exempt this package directly.
     */
    void requestBatteryPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            startActivity(intent);
        }
    }

    /**
     * `profile` is a URL; the download runs on OkHttp's thread and finishes in
     * `getOpenVPNCallback`.
     */
    private void connectOpenVPN(String profile){

        Request request = new Request.Builder()
                .url(profile)
                .build();
        HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNCallback());

    }

    /**
     * Creates an openconnect profile for the host and starts its permission activity with that
     * profile's UUID under a package-prefixed key.
     */
    private void connectCisco(String host){

        VpnProfile profile = ProfileManager.create(host);
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(this.getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Cancelling the connecting dialog tears down every backend, not just the one that was
     * starting.
     */
    private DialogInterface.OnCancelListener onCancelledConnection(){
        return (dialog) -> {
            stopVPN();

            dialog.dismiss();
        };
    }

    /**
     * Each backend is stopped in its own try block, so one failure, such as a backend that was
     * never bound, does not stop the others.
     */
    void stopVPN(){

        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception e){

        }

        mHasInited = false;

        try {
            stopService(new Intent(mContext, DigitalResistanceService.class));
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
        } catch (Exception e){

        }

        try {
            mCiscoConnector.service.stopVPN();
            mCiscoConnector.stop();
        } catch (Exception e){

        }

        try {
            if(mOpenVPNService != null)
                mOpenVPNService.stopVPN(false);
        } catch (Exception e){

        }

        try {
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(mContext);
            Intent intent = new Intent(mContext, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception e){

        }
    }

    /**
     * Recreated in each `onResume` and unbound in `onPause`.
     */
    private VPNConnector mCiscoConnector;

    //endregion

    void onOpenVPNProfile(String prof){

        // Runs on the UI thread. It parses the downloaded config text, fills in the stored
        // credentials and starts the tunnel; a parse error shows a dialog.
        Log.d("OpenVPN", "Profile Received");

        // `getBytes` and `InputStreamReader` both use the platform default charset, which is UTF-8
        // on Android, so the text round-trips unchanged.
        InputStream conf = new ByteArrayInputStream(prof.getBytes());
        InputStreamReader isr = new InputStreamReader(conf);
        BufferedReader br = new BufferedReader(isr);

        ConfigParser cp = new ConfigParser();
        try {

            cp.parseConfig(br);

            de.blinkt.openvpn.VpnProfile vp = cp.convertProfile();

            vp.mUsername = SharedPreferenceHelper.getSharedPreferenceString(mContext, "USERNAME", "");
            vp.mPassword = SharedPreferenceHelper.getSharedPreferenceString(mContext, "PASSWORD", "");

            OpenVPN.Connect(mContext, "LorviDor", vp);
        } catch (Exception e){
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Unable to parse profile")
                    .setTitle("Error")
                    .setPositiveButton("Close", (di, i) -> {
                        di.dismiss();
                    }).create().show();
        }
    }

    @Override
    public void onResistanceServiceMessage(String msg, String event){
        // Success moves to the connected screen, an error dismisses the dialog and shows a
        // snackbar, and any other event is ignored.
        if(event.equals("EVENT_SUCCESS")){
            ShowConnectedActivity();
        } else if(event.equals("EVENT_ERROR")){
            dismissConnecting();
            Snackbar.make(mConnectButton, "Unable to establish VPN connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("dismiss", (v)->{

                    }).show();
        }
    }

    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder implements the internal OpenVPN interface, which `stopVPN` uses to stop
            // the tunnel.
            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mOpenVPNService = null;
        }


    };

    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A local binder gives the service object itself; registering this activity is what
            // routes `onResistanceServiceMessage` here.
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();
            mDigitalResistanceService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the tunnel is already up when binding completes, the connected screen is shown
            // right away; the listener is still registered afterwards.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();

            if (mStrongSwanVPNService == null)
                return;

            if(mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)){

                ShowConnectedActivity();
            }

            mStrongSwanVPNService.registerListener(mStrongSwanListener);

        }
    };

    /**
     * A CONNECTED state removes the listener and opens the connected screen. Any error state other
     * than NO_ERROR ends the attempt with a snackbar, and any other state is only logged.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {

        @Override
        public void stateChanged() {

            Log.d("Strongswan", String.format("%s:%s",
                    mStrongSwanVPNService.getState().toString(),
                    mStrongSwanVPNService.getErrorState().toString()
            ) );

            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());

            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED) {

                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                ShowConnectedActivity();

            } else if (!mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)){
                dismissConnecting();

                Snackbar.make(mConnectButton, "Unable to establish VPN connection", Snackbar.LENGTH_INDEFINITE)
                        .setAction("dismiss", (view) -> {
                        }).show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // `BIND_AUTO_CREATE` starts each service if it is not running. These bindings, the
        // openconnect connector and the OpenVPN state listener are all undone in `onPause`.
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mOpenVPNConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, VpnStateService.class),
                mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);

        mCiscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                int state = service.getConnectionState();
                Log.e("Cisco Status : ", service.getConnectionStateName());
                // Checks the stored service so that only a connection made as "cisco" leads to the
                // connected screen.
                if(getLastService().toLowerCase().equals("cisco") && state == 5){
                    ShowConnectedActivity();
                }
            }
        };

        VpnStatus.addStateListener(mOpenVPNListener);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The callback is removed before unbinding so the service stops calling into a paused
        // activity. Each unbind has its own try block because unbinding a connection that is not
        // bound throws.
        try {
            if (mDigitalResistanceService != null)
                mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception e){

        }

        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e){

        }

        try {
            unbindService(mStrongSwanServiceConnection);
        } catch (Exception e){

        }

        if(mCiscoConnector.service != null){
            Log.e("Cisco", String.valueOf(mCiscoConnector.service.getConnectionStateName()));
        }
        mCiscoConnector.unbind();

        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception e){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    VpnStatus.StateListener mOpenVPNListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

            // Reacts only when the last stored service is "openvpn" or "openspeed", so state
            // changes from other sessions do not navigate away.
            if(level == ConnectionStatus.LEVEL_CONNECTED &&
                (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("openspeed"))){
                ShowConnectedActivity();
            }

            Log.d("OPENVPN", level.name());
        }

        @Override
        public void setConnectedVPN(String uuid) {

        }

    };

    /**
     * Dismisses the connecting dialog first so it is not left attached when this activity
     * finishes. The flags clear any activities above the connected screen.
     */
    private void ShowConnectedActivity(){
        dismissConnecting();

        Intent intent = new Intent(this, ConnectedActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * Opens the URL stored under the given settings key; the recharge link also logs out. A
     * missing key or an unopenable URI does nothing.
     */
    private void performAction(String settingsKey){
        try {
            String uri = Constants.SettingsJsonObject.getString(settingsKey);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));

            if(settingsKey.equals("RechargeUrl")){
                Logout();
            }
        } catch (Exception e){

        }
    }

    private void setConnectionTime(){
        // `Locale.ENGLISH` keeps ASCII digits in the "yyyy-MM-dd HH:mm:ss" timestamp whatever the
        // device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SharedPreferenceHelper.setSharedPreferenceString(this,
                "CONNECTION_TIME", sdf.format(new Date()));
    }

    /**
     * The stored value is what the connect listeners and `bindServices` read back; each call also
     * logs an Answers event.
     */
    private void setLastService(String service){
        SharedPreferenceHelper.setSharedPreferenceString(mContext,
                "LAST_SERVICE", service);

        CustomEvent event = new CustomEvent("Service");
        event.putCustomAttribute("Service", service);

        Answers.getInstance().logCustom(event);
    }

    private void setLastServer(String server){
        SharedPreferenceHelper.setSharedPreferenceString(this,
                "LAST_SERVER", server);

        CustomEvent event = new CustomEvent("Server");
        event.putCustomAttribute("Server", server);

        Answers.getInstance().logCustom(event);
    }

    /**
     * Returns "" when nothing is stored, and each call logs an Answers event, including the calls
     * made from the state listeners.
     */
    private String getLastService(){
        String value = SharedPreferenceHelper.getSharedPreferenceString(mContext, "LAST_SERVICE", "");

        CustomEvent event = new CustomEvent("Last Service");
        event.putCustomAttribute("Service", value);

        Answers.getInstance().logCustom(event);

        return value;
    }

}
