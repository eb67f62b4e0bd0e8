/*
 * Runs a local proxy for Telegram inside an Android foreground service by writing a config file
 * and handing a native daemon command to net.android.tunneling.System.exec. An Intent to
 * onStartCommand with EVENT_CONNECT picks a mode, copies the Bundle's server settings into the
 * fields and calls one of three start methods. Each start method writes its config and a pid path
 * under getFilesDir, shows the foreground notification, sets isConnected and reports EVENT_SUCCESS
 * with the local port. EVENT_DISCONNECT, or a direct killProcesses call, reads those pid files
 * back, ends the processes and the in-process JSocks proxy, and reports EVENT_NOTCONNECTED.
 * Clients bind through LocalBinder and receive events through one registered
 * IDigitalResistanceService callback.
 */
package com.lorvidor.lite.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.runjva.sourceforge.jsocks.protocol.InetRange;
import com.runjva.sourceforge.jsocks.protocol.ProxyServer;
import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;
import com.lorvidor.lite.Activities.ConnectedActivity;
import com.lorvidor.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Locale;

public class DigitalResistanceService extends Service {


    /**
     * Fixed ID, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x100000;
    private static final String mTag = "DigitalResistance";

    /**
     * The in-process SOCKS proxy and the thread running it; startSocksDaemon sets both together
     * and killProcesses clears both together.
     */
    private JSocks mJsocksRunnable;
    private Thread mJsocksThread;
    /**
     * Connection settings copied from the start Intent's Bundle; each start method reads only the
     * fields its mode filled in, and the others keep whatever values they held before.
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";
    /**
     * Notification channel ID; it stays empty below Android O, where NotificationCompat does not
     * use a channel.
     */
    private String ChannelID = "";
    /**
     * Loopback port every daemon is configured to listen on and the message sent with
     * EVENT_SUCCESS; the Telegram link in showNotification writes the same 9090 out directly
     * rather than reading this field.
     */
    private int mLocalPort = 9090;

    private final IBinder mBinder = new LocalBinder();
    /**
     * True from the moment a start method issues its command until killProcesses runs; no daemon
     * result is read back before it turns true.
     */
    private boolean isConnected = false;
    /**
     * Single listener slot: registering replaces any earlier callback, and notifyCallback drops
     * events while it is null.
     */
    private IDigitalResistanceService mCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    /**
     * Replays the current state at once, so a newly bound client need not wait for the next event:
     * EVENT_SUCCESS with the port, e.g. "9090", when connected, otherwise EVENT_NOTCONNECTED with
     * an empty message. cb must not be null, since it is called right away.
     */
    public void registerCallback(IDigitalResistanceService cb) {
        mCallback = cb;
        if (this.isConnected) {
            mCallback.onResistanceServiceMessage(String.valueOf(mLocalPort), DigitalResistanceService.ServiceKeys.EVENT_SUCCESS);
        } else {
            mCallback.onResistanceServiceMessage("", DigitalResistanceService.ServiceKeys.EVENT_NOTCONNECTED);
        }

    }

    private void notifyCallback(String msg, String event) {
        if (mCallback != null) {
            mCallback.onResistanceServiceMessage(msg, event);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O on; onCreate runs before any onStartCommand, so the
        // channel is ready before showNotification builds against it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelID = createNotificationChannel();
        }
    }

    class JSocks implements Runnable {

        public ProxyServer proxyServer;
        public int LPort;
        public int RPort;
        public String User;
        public String Pass;
        public JSocks(int localport, int remoteport, String username, String password) {
            this.LPort = localport;
            this.RPort = remoteport;
            this.User = username;
            this.Pass = password;
        }


        public ProxyServer getProxyServer() {
            return proxyServer;
        }

        /**
         * Returns false after printing the stack trace if any step throws, true otherwise; run
         * discards this result, so a failed start can leave proxyServer null.
         */
        private boolean startJsocksServer(int localport, int remoteport, String username, String password) {
            try {
                IdentAuthenticator identAuthenticator = new IdentAuthenticator();
                InetRange inetRange = new InetRange();
                inetRange.add(".");
                identAuthenticator.add(inetRange, null);
                proxyServer = new ProxyServer(identAuthenticator);
                // Credentials are joined as user:password, e.g. "user1" and "pw" give "user1:pw";
                // a null part is written as the text null.
                String Socks5Credentials = String.format("%s:%s", username, password);
                proxyServer.setHttpProxy("127.0.0.1", remoteport, Socks5Credentials);
                proxyServer.start(localport);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            startJsocksServer(LPort, RPort, User, Pass);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null Intent, as delivered on a sticky restart, or one without extras changes nothing
        // and the service stays started.
        if (intent != null && intent.getExtras() != null) {

            Bundle bundle = intent.getExtras();

            // A missing event key counts as a disconnect; an event that is neither CONNECT nor
            // DISCONNECT does nothing.
            String event = bundle.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);

            if (event.equals(ServiceKeys.EVENT_CONNECT)) {

                // Mode defaults to Shadowsocks when absent; an unknown mode still stores server
                // and port but starts no daemon.
                String mode = bundle.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SHADOWSOCKS);
                this.mRemoteServer = bundle.getString(ServiceKeys.REMOTE_SERVER);
                // REMOTE_PORT travels as a decimal string, e.g. "8388" becomes 8388; a missing or
                // non-numeric value throws NumberFormatException out of onStartCommand before any
                // daemon starts.
                this.mRemotePort = Integer.valueOf(bundle.getString(ServiceKeys.REMOTE_PORT));

                if(mode.equals(ServiceKeys.MODE_SHADOWSOCKS))
                {
                    this.mRemoteEncryption = bundle.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    this.mRemotePassword = bundle.getString(ServiceKeys.REMOTE_PASSWORD);
                    startShadowsocksDaemon();
                }
                else if(mode.equals(ServiceKeys.MODE_SPEEDPLUS))
                {
                    this.mRemoteEncryption = bundle.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    this.mRemotePassword = bundle.getString(ServiceKeys.REMOTE_PASSWORD);
                    this.mRemoteObfs = bundle.getString(ServiceKeys.REMOTE_OBFS);
                    this.mRemoteObfsParam = bundle.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    this.mRemoteProtocol= bundle.getString(ServiceKeys.REMOTE_PROTOCOL);
                    this.mRemoteProtocolParam= bundle.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);

                    startSpeedPlusDaemon();
                }
                else if(mode.equals(ServiceKeys.MODE_STUNNEL))
                {
                    // Stunnel mode only stores these local credentials; startStunnelDaemon does
                    // not read them, and among the shown methods only startSocksDaemon passes them
                    // on.
                    this.mUsername = bundle.getString(ServiceKeys.LOCAL_USERNAME);
                    this.mPassword = bundle.getString(ServiceKeys.LOCAL_PASSWORD);

                    startStunnelDaemon();
                }
            }
            else if (event.equals(ServiceKeys.EVENT_DISCONNECT))
            {
                // Ends every mode's processes, not just the one last started, because
                // killProcesses walks all known pid files.
                killProcesses();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand with a null Intent, which the check above ignores.
        return START_STICKY;
    }

    /**
     * Replaces any running JSocks proxy with a fresh one on mLocalPort whose upstream is loopback
     * port 9002, using mUsername and mPassword.
     */
    private void startSocksDaemon() {
        try {

            // Errors while stopping the old proxy, such as a null proxyServer left by a failed
            // start, are swallowed so the new proxy still starts.
            if (mJsocksThread != null && mJsocksRunnable != null) {
                mJsocksRunnable.getProxyServer().stop();
                mJsocksThread.interrupt();
                mJsocksThread = null;
            }
        } catch (Exception ignored) {
        }
        mJsocksRunnable = new JSocks(mLocalPort, 9002, mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    private void startStunnelDaemon() {
        String stunnelConfig = String.format(Locale.ENGLISH,
                "pid = %s\n" +
                        "[proxy]\n" +
                        "accept = 127.0.0.1:%d\n" +
                        "connect = %s:%d\n" +
                        "client = yes\n",
                getFilesDir().getPath() + "/stunnel-telegram.pid", mLocalPort, mRemoteServer, mRemotePort);

        printToFile(new File(getFilesDir().getPath() + "/stunnel-telegram.conf"), stunnelConfig);

        // The native library is run by path with the config file as its only argument, all in one
        // command string.
        String stunnelpath = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir().getPath() + "/stunnel-telegram.conf";
        net.android.tunneling.System.exec(stunnelpath);

        Log.v(mTag, "[+] Stunnel Telegram Daemon has been Started.");
        Log.v(mTag, stunnelpath);
        showNotification();

        isConnected = true;
        notifyCallback(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
    }

    /**
     * Tears down all three daemon kinds and the JSocks proxy whatever mode was started, so it can
     * be called when nothing is running; each missing piece only raises an exception that is
     * swallowed.
     */
    public void killProcesses() {


        // Each name is the prefix of a pid file, "<name>-telegram.pid", matching the paths the
        // three start methods write.
        String[] protocols = {"ss-local", "ssr", "stunnel"};

        for (String protocol : protocols) {
            try {
                File pid = new File(getFilesDir().getPath() + "/" + protocol + "-telegram.pid");
                BufferedReader bufferedReader = new BufferedReader(new FileReader(pid));
                String str = bufferedReader.readLine();
                bufferedReader.close();
                // The first line of the pid file must hold only the process ID; a missing file or
                // unparsable line jumps to the catch, which also skips the pkill and the file
                // delete for that name.
                Integer processId = Integer.valueOf(str);
                if (processId != null) {
                    android.os.Process.killProcess(processId);
                    net.android.tunneling.System.exec("kill -9 " + processId);
                }
                // pkill matches processes by name, independent of the ID read from the file.
                net.android.tunneling.System.exec("pkill -9 " + protocol);
                pid.delete();
            } catch (Exception ignored) {
            }

        }






        // stop the local SOCKS proxy
        try {
            // If no proxy was started, mJsocksRunnable is null and the exception is swallowed;
            // otherwise join waits for the proxy thread to end after stop and interrupt.
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
            mJsocksThread.join();

        } catch (Exception ignored) {
        }
        finally {
            // Cleared in finally, so a later startSocksDaemon finds no old proxy to stop.
            mJsocksThread = null;
            mJsocksRunnable = null;
        }
        // State is reset and the notification removed before listeners hear EVENT_NOTCONNECTED.
        isConnected = false;
        stopSelf();
        stopForeground(true);
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * Overwrites file with content plus a trailing newline; if the file cannot be opened nothing
     * is written and the caller carries on with the old or missing file.
     */
    private void printToFile(File file, String content) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(file);
            out.println(content);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins args with a space after each one, so {"a", "-u"} gives "a -u "; the "-f " elements in
     * the start methods therefore put two spaces before the pid path.
     */
    private String makeCommand(String args[])
    {
        String out = "";
        for(int i=0; i<args.length; i++)
        {
            out+= args[i] + " ";
        }
        return out;
    }

    private void startSpeedPlusDaemon() {
        // The config is JSON with values spliced in as text; ports go in as numbers through %d,
        // e.g. remote 8388 and local 9090 give "server_port": 8388, "local_port": 9090, and the
        // timeout is fixed at 600.
        String ssrConfig = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                mRemoteServer, mRemotePort, mLocalPort, mRemotePassword, mRemoteEncryption, mRemoteProtocol, mRemoteObfs, mRemoteObfsParam, mRemoteProtocolParam);

        printToFile(new File(getFilesDir().getPath() + "/ssr-telegram.conf"), ssrConfig);


        // Runs the library with the config file and a pid path named as killProcesses reads it
        // back under ssr.
        String[] cmd = new String[]{
                getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c",
                getFilesDir().getPath() +"/ssr-telegram.conf",
                "-f ",
                getFilesDir().getPath() +"/ssr-telegram.pid",

        };

        Log.d(mTag, makeCommand(cmd));
        // The command string is built twice, once for the log and once for exec; both calls
        // produce the same text.
        net.android.tunneling.System.exec(makeCommand(cmd));


        Log.v(mTag, "[+] SpeedPlus For Telegram Has been Started.");

        isConnected = true;
        showNotification();
        notifyCallback(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
    }

    private void startShadowsocksDaemon() {
        // Same pattern as startSpeedPlusDaemon, but the config carries only server, port, local
        // port, password and method.
        String ssConfig = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600}",
                mRemoteServer,mRemotePort, mLocalPort, mRemotePassword, mRemoteEncryption);

        printToFile(new File(getFilesDir().getPath() + "/ss-local-telegram.conf"), ssConfig);

        String[] cmd = new String[]{
                getApplicationInfo().nativeLibraryDir + "/libss-local.so",
                "-u",
                "-b",
                "127.0.0.1",
                "-t",
                "600",
                "-c",
                getFilesDir().getPath() +"/ss-local-telegram.conf",
                "-f ",
                getFilesDir().getPath() +"/ss-local-telegram.pid",
        };

        Log.d(mTag, makeCommand(cmd));
        net.android.tunneling.System.exec(makeCommand(cmd));

        Log.v(mTag, "[+] ShadowSocks Telegram Has been Started.");

        isConnected = true;
        showNotification();
        notifyCallback(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
    }

    /**
     * Extra keys and values shared by whoever sends the start Intent and onStartCommand, plus the
     * event strings passed to IDigitalResistanceService; this service itself never sends EVENT_LOG
     * or EVENT_ERROR.
     */
    public static class ServiceKeys {
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_ERROR = "EVENT_ERROR";
        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

        public static final String MODE_KEY = "MODE_KEY";
        public static final String MODE_SHADOWSOCKS = "CONNECT_SHADOWSOCKS";
        public static final String MODE_SPEEDPLUS = "CONNECT_SPEEDPLUS";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String REMOTE_SERVER = "REMOTE_SERVER";
        public static final String REMOTE_PORT = "REMOTE_PORT";
        public static final String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";
        public static final String REMOTE_OBFS = "REMOTE_OBFS";
        public static final String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";
        public static final String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";
        public static final String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";
        public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";
        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";
        public static final String LOCAL_PASSWORD = "LOCAL_PASSWORD";
    }


    /**
     * Promotes the service to the foreground with a notification whose body opens
     * ConnectedActivity and whose action opens a Telegram SOCKS link for the local proxy.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), ConnectedActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Pending intent that opens the connected screen
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Action that hands the local SOCKS proxy to Telegram
        notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=9090"));
        // Both PendingIntents use request code 0 but wrap Intents with different targets, so they
        // stay distinct and FLAG_UPDATE_CURRENT does not merge them.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ChannelID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Service is Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.navigation, "Set Proxy", contentIntent);

        // Show notification in foreground
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Registers a high-importance channel shown publicly on the lock screen and returns its ID for
     * the notification builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "com.lorvidor.my.DigitalResistanceService";
        String channelName = "Default Channel";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        channelName,
                        importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Gives bound clients in the same process the service instance itself, so they call
     * registerCallback and killProcesses directly.
     */
    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {

            return DigitalResistanceService.this;
        }
    }

}
