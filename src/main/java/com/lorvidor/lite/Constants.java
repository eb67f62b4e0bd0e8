/*
 * Process-wide JSON state; ConnectedActivity treats any null here as a cue to restart from the
 * splash screen.
 */
package com.lorvidor.lite;

import org.json.JSONObject;

public class Constants {

    public static JSONObject UserJsonObject ;
    public static JSONObject SettingsJsonObject;
    public static JSONObject ServicesJsonObject;

}
