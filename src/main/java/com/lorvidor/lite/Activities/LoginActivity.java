/*
 * Collects a username and password, sends them to the authentication server through HttpService,
 * and on success stores the returned User, Settings and Services JSON in Constants, saves the
 * credentials with SharedPreferenceHelper and opens MainActivity. The login click handler copies
 * the fields into the username and password members, and every later retry and backup-server
 * request reuses them. Network callbacks arrive off the main thread, so each UI change is posted
 * with runOnUiThread. A failed request for which HttpService.isFailSafe is false is resent to
 * API_URL_BACKUP; otherwise an error dialog offers to retry against API_URL.
 */
package com.lorvidor.lite.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.lorvidor.lite.Constants;
import com.lorvidor.lite.HttpService;
import com.lorvidor.lite.R;
import com.lorvidor.lite.Utils.DialogTools;
import com.lorvidor.lite.Utils.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    private EditText mUsername;
    private TextInputEditText mPassword;
    private Button mLoginButton;
    /**
     * Holds the activity itself so the lambdas and the callback below can pass a Context without
     * qualifying LoginActivity.this.
     */
    private Context mContext = this;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Looks up actionName as a key in Constants.SettingsJsonObject and opens the URL it holds with
     * an ACTION_VIEW intent. Any exception, such as a missing key, a null settings object or no
     * app able to handle the URI, is caught and the tap does nothing.
     */
    private void performAction(String actionName){
        try {
            String url = Constants.SettingsJsonObject.getString(actionName);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ex){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView mForgotPassword = findViewById(R.id.txtForgetPassword);
        mLoginButton = findViewById(R.id.btnLogin);
        Button mBuyAccountButton = findViewById(R.id.btnBuyAccount);
        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);

        mLoginButton.setOnClickListener(onBtnLoginClicked());
        mBuyAccountButton.setOnClickListener(onBtnBuyAccountClicked());
        mForgotPassword.setOnClickListener(onForgetPasswordClicked());

    }


    private View.OnClickListener onForgetPasswordClicked() {
        return v -> performAction("ForgetPassword");
    }

    private View.OnClickListener onBtnBuyAccountClicked() {
        return v -> performAction("RechargeUrl");
    }

    /**
     * Copied from the input fields at click time; onLoginResponse reads them for every retry and
     * backup-server request and saves them on success.
     */
    private String username;
    private String password;

    private View.OnClickListener onBtnLoginClicked() {
        return v -> {

            // Both fields must be non-empty; whitespace-only input passes this check.
            if (!mUsername.getText().toString().equals("") && !mPassword.getText().toString().equals("")) {


                hideKeyboard(LoginActivity.this);
                username = mUsername.getText().toString();
                password = mPassword.getText().toString();

                // The progress dialog stays up until a UI-thread branch of the callback dismisses
                // it.
                DialogTools.showProgressDialog(LoginActivity.this,"Loading" ,false);
                // enqueue runs the request on OkHttp's background thread and delivers the result
                // to a fresh callback from onLoginResponse.
                HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL,username,password)).enqueue(onLoginResponse());

            } else {
                Snackbar.make(v, "Please Fill Username/Password Fields", Snackbar.LENGTH_SHORT)
                        .setAction("Close", view -> {
                            mUsername.requestFocus();
                        }).show();
            }
        };
    }

    /**
     * Builds the callback used by the first attempt, by retries and by the backup server; each
     * resend creates a new instance, so the same handling applies to every hop.
     */
    private Callback onLoginResponse(){
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // When isFailSafe holds for the failed request, the user is asked whether to retry
                // on API_URL; otherwise the same credentials are resent to API_URL_BACKUP with no
                // message, and the progress dialog stays visible meanwhile.
                if (HttpService.isFailSafe(call.request())){
                    runOnUiThread(() -> {
                        DialogTools.dismissProgressDialog();

                        DialogTools.showError(LoginActivity.this,
                                "Unable to access to the server",
                                "Retry",
                                (dialog, which) -> // Retry Button
                                        HttpService.getHttpClient()
                                .newCall(HttpService.getAuthenticateRequest(HttpService.API_URL,username,password))
                                .enqueue(onLoginResponse()),
                                "Cancel", (dialog, which) -> {
                                    dialog.dismiss();
                                },
                                false
                        );

                    });
                } else{
                    // fall back to the secondary server
                    HttpService.getHttpClient()
                            .newCall(HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP,username,password))
                            .enqueue(onLoginResponse());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    //noinspection ConstantConditions
                    if (response.code() != 200) {
                        // A non-200 status closes the response to release its connection and then
                        // takes the same failure path as a network error, so it can lead to the
                        // backup server or the retry dialog.
                        response.close();
                        onFailure(call, null);
                        return;
                    }

                    // Parsing happens here on the background thread; a malformed body or a missing
                    // User object throws and lands in the outer catch.
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    final JSONObject tmpUserJsonObject = jsonObject.getJSONObject("User");

                    runOnUiThread(() -> {

                        DialogTools.dismissProgressDialog();

                        try {
                            // Expired, Wrong and Locked keep the user on this screen with a
                            // message, OK and FirstUse log in, and any other value only dismisses
                            // the progress dialog.
                            String result = tmpUserJsonObject.getString("Status");
                            switch (result) {
                                case "Expired": //Expired
                                    Snackbar.make(mLoginButton, "Your account has expired", Snackbar.LENGTH_INDEFINITE)
                                            .setAction("Recharge Now", view -> performAction("RechargeUrl")).show();
                                    break;
                                case "Wrong": //Username/Password is wrong
                                    Snackbar.make(mLoginButton, "Invalid Username / Password", Snackbar.LENGTH_LONG)
                                            .setAction("Retry", view -> mUsername.requestFocus()).show();
                                    break;
                                case "Locked": //Locked Account
                                    DialogTools.showError(LoginActivity.this,
                                            "Your account has been locked for security reasons",
                                            "Contact Support", (dialog, which) -> performAction("SecurityLocked"),
                                            "Cancel", (dialog, which) -> {
                                                dialog.dismiss();
                                            },
                                            true
                                    );

                                    break;
                                case "OK":
                                case "FirstUse": // OK
                                    Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);

                                    // Store user, settings and services for later use
                                    Constants.UserJsonObject = tmpUserJsonObject; // Store User
                                    // Settings and Services come from the outer jsonObject; if
                                    // either is missing, getJSONObject throws before the
                                    // credentials are saved or MainActivity starts, though
                                    // UserJsonObject has already been replaced.
                                    Constants.SettingsJsonObject = jsonObject.getJSONObject("Settings"); // User Settings
                                    Constants.ServicesJsonObject = jsonObject.getJSONObject("Services"); // User Services

                                    SharedPreferenceHelper.setLoggedIn(mContext, username, password);

                                    startActivity(mainActivity);
                                    // Removing the login screen means Back from MainActivity does
                                    // not return here.
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // The message is wrapped in an IOException to reuse onFailure, which
                            // in this case runs on the UI thread.
                            onFailure(call,new IOException(e.getMessage()));
                        }
                    });
                } catch (Exception e) {
                    onFailure(call,new IOException(e.getMessage()));
                }
            }
        };
    }



    // hides the soft keyboard
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Passing 0 rather than HIDE_IMPLICIT_ONLY hides the keyboard even when the user opened it
        // explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
