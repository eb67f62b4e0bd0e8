/*
 * The constructor resets the app's static state, makes the static API server listen on both
 * addresses and creates one instance of each listed service, registering its binder for
 * bindService. After every action, run() alternates advancing the main looper with deliver(),
 * which passes on recorded intents. Started services get onStartCommand, started activities go
 * through open(), finishing activities are destroyed and the new top is resumed. The stack and
 * resumed lists are the shared state: the last stack entry is the current activity, and resumed
 * records which controllers still need pause and stop. screen() renders this state as text for
 * assertions.
 */
package com.lorvidor.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import apiserver.ApiServer;

import com.google.android.material.navigation.NavigationView;
import com.lorvidor.lite.Services.DigitalResistanceService;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, for the start and the tests alike: it binds
 * and starts the app's services (one instance each), creates and resumes the activities the app
 * starts and destroys those that finished, opens ACTION_VIEW links in "the browser" (printing the
 * URL), runs the main looper while the network answers, and carries out the user's actions.
 */
public class Host {
    /**
     * These are the addresses the API server listens on; tests stop one or both to make the
     * servers unreachable.
     */
    public static final String PRIMARY = "127.0.0.1";
    public static final String BACKUP = "127.0.0.2";
    /**
     * The field is static and created only while still null, so later Hosts reuse the same server
     * and only call listen again.
     */
    public static ApiServer api;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by service class name, which is how deliver matches a started intent's component to an
     * instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Activities in the order they were opened; the last entry is what activity() returns and
     * screen() shows.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers that were moved to the resumed state. Membership tells destroy and open whether
     * to pause and stop first, and deliver resumes the top controller when it is missing here.
     */
    private final List<ActivityController<? extends Activity>> resumed = new ArrayList<>();
    /**
     * URLs of ACTION_VIEW intents, in the order they were opened, recorded in place of a browser.
     */
    public final List<String> browsed = new ArrayList<>();
    /**
     * Every activity class that open() created, including any that finished in onCreate, so tests
     * can check the path a refresh took.
     */
    public final List<Class<?>> opened = new ArrayList<>();
    /**
     * Incremented on each delivered start, so every onStartCommand gets a distinct start id across
     * all services.
     */
    private int startId;

    public Host() throws Exception {
        if (api == null) {
            api = new ApiServer(new File("stubs/server/api-data.json"));
        }
        // listen is called on every new Host, because earlier code may have stopped either
        // address.
        api.listen(PRIMARY);
        api.listen(BACKUP);
        // The process starts anew: the app's static state too.
        Constants.UserJsonObject = Constants.SettingsJsonObject = Constants.ServicesJsonObject = null;
        VpnStatus.mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        ShadowVpnService.setPrepareResult(null); // the user has granted the app's VPN consent
        // A fixed device id, so anything the app derives from it is the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d41402abc4b2a76");
        // Each service is created once and registered for binding under two intents, the plain one
        // and one with the START_SERVICE action, so a bind with either form reaches the same
        // instance and binder.
        for (Class<? extends Service> cls : List.of(DigitalResistanceService.class, OpenVPNService.class,
                app.openconnect.core.OpenVpnService.class, org.strongswan.android.logic.VpnStateService.class,
                org.strongswan.android.logic.CharonVpnService.class)) {
            // setupService runs onCreate, so every service exists before any activity starts.
            Service service = Robolectric.setupService(cls);
            services.put(cls.getName(), service);
            Intent intent = new Intent(app, cls);
            ComponentName name = new ComponentName(app, cls);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
            intent = new Intent(intent).setAction(OpenVPNService.START_SERVICE);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public Host launch() {
        // The launcher intent goes through startActivity like any other, and run() then opens it
        // through deliver.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run();
        return this;
    }

    /** Starts the app with these credentials saved, as after an earlier login. */
    public Host launch(String username, String password) {
        SharedPreferenceHelper.setLoggedIn(app, username, password);
        return launch();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Returns null for any class the constructor did not create.
        return (T) services.get(cls.getName());
    }

    public Activity activity() {
        // Returns null before anything opens or after the last activity is destroyed; find and
        // perform then fail with a NullPointerException.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and delivers what the app asked of Android until all is quiet. */
    public void run() {
        // Stops after five consecutive quiet rounds or 1000 rounds in all. Each round advances the
        // main looper by 50 ms and counts as busy if deliver moved anything or either OkHttp
        // client has running calls. A request spanning three rounds keeps quiet at 0, and five
        // idle rounds must follow before run returns.
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean busy = deliver()
                    || HttpService.getHttpClient().dispatcher().runningCallsCount() > 0
                    || HttpService.getHttpClientClearText().dispatcher().runningCallsCount() > 0;
            quiet = busy ? 0 : quiet + 1;
            try {
                // The real sleep gives the OkHttp threads time to finish, since their work does
                // not run on the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean deliver() {
        boolean moved = false;
        Intent intent;
        // Each started intent goes to the instance from the constructor. Intents for services not
        // in the map are dropped but still count as movement.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            moved = true;
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        // Draining keeps stopped services out of later rounds; no onDestroy is called on them.
        while (shadowApp.getNextStoppedService() != null) {
            moved = true; // a service that is still bound lives on, as on Android
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            moved = true;
            open(intent);
        }
        // Iterates over a copy because destroy removes controllers from stack.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                moved = true;
                destroy(controller);
            }
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Restarting and then resuming brings back an activity that open paused and stopped when
        // another was put on top of it.
        if (top != null && !resumed.contains(top)) {
            moved = true;
            top.restart().resume();
            resumed.add(top);
        }
        return moved;
    }

    private void open(Intent intent) {
        // A view intent with a URL is recorded and printed instead of starting an activity.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            browsed.add(intent.getDataString());
            System.out.println("browser: " + intent.getDataString());
            return;
        }
        Class<? extends Activity> cls;
        try {
            // An intent with no component, or one naming a class that is not an Activity, ends in
            // the catch and is only printed.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("system: " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        // With FLAG_ACTIVITY_CLEAR_TOP, the first instance of the class and everything above it
        // are finished and destroyed. For example, stack [A, B, C] opening B leaves [A], and then
        // a new B is pushed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        stack.get(i).get().finish();
                        destroy(stack.get(i));
                    }
                    break;
                }
            }
        }
        // Only a resumed top is paused and stopped, so an activity that is already stopped is not
        // stopped twice.
        if (!stack.isEmpty() && resumed.remove(stack.get(stack.size() - 1))) {
            stack.get(stack.size() - 1).pause().stop();
        }
        opened.add(cls);
        // The activity is created with the intent, so getIntent() returns it. One that finishes in
        // onCreate stays on the stack unstarted and is destroyed by the next deliver.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        stack.add(controller);
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            resumed.add(controller);
        }
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        if (resumed.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
        stack.remove(controller);
    }

    /** Carries out one user action: type, click, select, nav, dialog, snackbar or back. */
    public void perform(String line) {
        // Splits into at most three words so the last keeps its spaces: "select spnServers Broken
        // Profile" gives the value "Broken Profile".
        String[] words = line.trim().split("\\s+", 3);
        Activity activity = activity();
        switch (words[0]) {
            // With no third word the field is set to an empty string, since a line like "type
            // txtPassword " is trimmed down to two words.
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                find(words[1]).performClick();
                break;
            case "select": {
                Spinner spinner = (Spinner) find(words[1]);
                // Compares each item's text and keeps the last match; when nothing matches, the
                // selection stays as it was.
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (spinner.getItemAtPosition(i).toString().equals(words[2])) {
                        spinner.setSelection(i);
                    }
                }
                break;
            }
            // Runs the drawer item's menu action by its id name, without opening the drawer.
            case "nav":
                ((NavigationView) find("nav_view")).getMenu().performIdentifierAction(id(words[1]), 0);
                break;
            case "dialog": {
                // Takes the whole rest of the line, because button labels can hold spaces, such as
                // "Contact Support".
                String text = line.trim().substring("dialog".length()).trim();
                // Clicks the first exactly matching shown text, in the first dialog that has one.
                for (Dialog dialog : dialogs()) {
                    View button = findText(dialog.getWindow().getDecorView(), text);
                    if (button != null) {
                        button.performClick();
                        break;
                    }
                }
                break;
            }
            case "snackbar":
                // Looks up the Material snackbar action id on the current activity; with no
                // snackbar the view is null and the click throws.
                activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
                break;
            case "back": {
                List<Dialog> shown = dialogs(); // the window on top takes the key
                if (shown.isEmpty()) {
                    activity.onBackPressed();
                } else {
                    shown.get(shown.size() - 1).onBackPressed();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        // Every action ends with run(), so assertions after perform see the app settled.
        run();
    }

    /** The shown dialogs of the current activity: a destroyed activity's windows are gone. */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be wrapped; unwrapping down to the Activity lets each dialog
            // be matched to its owner.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Leaves out dialogs of other activities still in Robolectric's list, and dialogs
            // dismissed since they were shown.
            if (dialog.isShowing() && context == activity()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private int id(String name) {
        // Returns 0 for an unknown name, which makes find throw with the name and the activity.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View find(String name) {
        View view = activity().findViewById(id(name));
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + activity().getClass().getSimpleName());
        }
        return view;
    }

    private static View findText(View view, String text) {
        // Searches depth-first, so the first matching TextView in child order wins. Hidden views
        // are skipped, so a button that is not shown is never clicked.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fails, showing the screen, unless the screen shows this text. */
    public void assertShows(String text) {
        String screen = screen();
        // The whole screen goes into the error, so a failure shows what was there.
        if (!screen.contains(text)) {
            throw new AssertionError("the screen does not show \"" + text + "\":\n" + screen);
        }
    }

    /** What a person sees: the activity, its views, open dialogs, snackbars and notifications. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        out.append("== ").append(activity == null ? "(no activity)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out);
        }
        for (Dialog dialog : dialogs()) {
            out.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        // Each notification is rendered as "-- notification: title | text", then " [title]" for
        // each action, e.g. "... | Service is Running [Set Proxy]".
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                out.append(" [").append(action.title).append(']');
            }
            out.append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        try {
            // A view whose id has no resource name gets an empty name instead of failing.
            name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {
        }
        // A spinner prints as "name: selected of [items]", e.g. "spnServers: Amsterdam of
        // [Amsterdam]", and its children are not walked.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            List<String> items = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) {
                items.add(spinner.getItemAtPosition(i).toString());
            }
            out.append(name).append(": ").append(spinner.getSelectedItem()).append(" of ").append(items).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof TextView && (!name.isEmpty() || ((TextView) view).getText().length() > 0)) {
            // An unnamed text prints with "-" as its name, a named empty one prints "name: ", and
            // unnamed empty text is left out.
            out.append(name.isEmpty() ? "-" : name).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && !name.isEmpty()) {
            // An image prints only its id name, and only when it has one.
            out.append(name).append(" (image)\n");
        }
    }
}
