/*
 * Shows the splash layout while it logs in automatically with the username and password saved in
 * SharedPreferenceHelper, each defaulting to an empty string. The server's User, Services and
 * Settings objects are stored in Constants, then the User Status picks the next screen: OK or
 * FirstUse goes to MainActivity, while Expired, Wrong or Locked go to LoginActivity. A failed
 * request for which HttpService.isFailSafe is false is resent to API_URL_BACKUP; otherwise a
 * dialog offers Retry or Exit. Every resend rereads the saved credentials.
 */
package com.lorvidor.lite.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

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

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // HttpService receives this context for its device ID before any request is built here.
        HttpService.setDeviceID(this);
        // With nothing saved, both credentials are sent as empty strings, and the reply's Status
        // still decides which screen follows.
        HttpService.getHttpClient()
                .newCall(
                        HttpService.getAuthenticateRequest(HttpService.API_URL,
                                SharedPreferenceHelper.getSharedPreferenceString(this,"USERNAME",""),
                                SharedPreferenceHelper.getSharedPreferenceString(this,"PASSWORD",""))
                )
                .enqueue(onServerResponse());

    }

    private Callback onServerResponse() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if(HttpService.isFailSafe(call.request())){
                    runOnUiThread(() -> DialogTools.showError(
                            SplashScreenActivity.this,
                            "Unable to connect to the server",
                            "Retry",
                            (dialog, which) -> // Retry Button
                                    HttpService.getHttpClient()
                                            .newCall(HttpService.getAuthenticateRequest(HttpService.API_URL,
                                                    SharedPreferenceHelper.getSharedPreferenceString(SplashScreenActivity.this,"USERNAME",""),
                                                    SharedPreferenceHelper.getSharedPreferenceString(SplashScreenActivity.this,"PASSWORD","")))
                                            .enqueue(onServerResponse()),
                            "Exit", (dialog, which) -> {
                                finish();
                            },
                            false)
                    );
                }else{
                    // fall back to the secondary server
                    HttpService.getHttpClient()
                            .newCall(HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP,
                                    SharedPreferenceHelper.getSharedPreferenceString(SplashScreenActivity.this,"USERNAME",""),
                                    SharedPreferenceHelper.getSharedPreferenceString(SplashScreenActivity.this,"PASSWORD","")))
                            .enqueue(onServerResponse());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The HTTP status code is not checked here; a body that is not JSON or lacks
                    // any of the three objects throws and goes to onFailure. All three objects are
                    // stored on this background thread before the UI runnable reads
                    // UserJsonObject.
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    Constants.UserJsonObject = jsonObject.getJSONObject("User");
                    Constants.ServicesJsonObject = jsonObject.getJSONObject("Services");
                    Constants.SettingsJsonObject = jsonObject.getJSONObject("Settings");

                    runOnUiThread(() -> {
                        try {
                            String result = Constants.UserJsonObject.getString("Status");
                            // A Status outside these five values matches no case, so the splash
                            // screen stays up and no further request is made.
                            switch (result) {
                                case "Expired": //Expired
                                case "Wrong": //Username/Password is wrong
                                case "Locked": //Locked Account
                                    ShowActivity(LoginActivity.class);
                                    break;
                                case "OK":
                                case "FirstUse": // OK
                                    ShowActivity(MainActivity.class);
                                    break;
                            }
                        } catch (Exception e) {
                            // onFailure gets a null exception, which it never reads, so a
                            // UI-thread failure also leads to the backup server or the retry
                            // dialog.
                            onFailure(call,null);
                        }
                    });
                } catch (Exception e) {
                    onFailure(call,null);
                }
            }
        };
    }

    void ShowActivity(Class<?> className){
        Intent mShow = new Intent(SplashScreenActivity.this,className);
        // CLEAR_TOP removes any activities above an existing instance of the target in its task,
        // and the finish call below drops the splash screen so Back never returns to it.
        mShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mShow);
        finish();
    }

}
