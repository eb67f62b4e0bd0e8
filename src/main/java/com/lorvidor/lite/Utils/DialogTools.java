/*
 * Builds and shows alert dialogs and a spinner progress dialog for an AppCompat activity, and ties
 * each one to that activity's lifecycle through setLifecycleObserver so it is dismissed when the
 * activity is destroyed. Every show method first creates the dialog, then registers the observer,
 * and shows the dialog only if the activity is not finishing. The latest progress dialog is kept
 * in a static field, so dismissProgressDialog can close it later from any caller.
 */
package com.lorvidor.lite.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class DialogTools {
    /**
     * Holds the dialog made by the latest showProgressDialog call; a second call replaces the
     * reference, and the earlier dialog can no longer be closed through dismissProgressDialog.
     */
    private static ProgressDialog mLoadingDialog;

    /**
     * Error dialog with a fixed title and a single OK button that only dismisses it.
     */
    public static void showError(AppCompatActivity act, String message, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setCancelable(cancelable)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", (d, which) -> d.dismiss())
                .create();

        setLifecycleObserver(dialog, act);

        // When the activity is finishing, the dialog is still built and its observer registered,
        // but it is never shown.
        if (!act.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Variant with caller-chosen positive and negative buttons; as with any AlertDialog button, a
     * click also closes the dialog after the callback runs, even when the callback is null.
     */
    public static void showError(AppCompatActivity act, String message, String okbtn_text, DialogInterface.OnClickListener okbtn_callback, String cancelbtn_text, DialogInterface.OnClickListener cancelbtn_callback, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setCancelable(cancelable)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(okbtn_text, okbtn_callback)
                .setNegativeButton(cancelbtn_text, cancelbtn_callback)
                .create();

        setLifecycleObserver(dialog, act);

        if (!act.isFinishing()) {
            dialog.show();
        }
    }

    public static void showError(AppCompatActivity act, String message, String okbtn_text, DialogInterface.OnClickListener okbtn_callback, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setCancelable(cancelable)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(okbtn_text, okbtn_callback)
                .create();
        setLifecycleObserver(dialog, act);

        if (!act.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Same as the one-button error variant, except that the caller chooses the title.
     */
    public static void showMessage(AppCompatActivity act, String message, String title, String okbtn_text, DialogInterface.OnClickListener okbtn_callback, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okbtn_text, okbtn_callback)
                .create();
        setLifecycleObserver(dialog, act);

        if (!act.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Dismisses the dialog when the owner reaches ON_DESTROY, and removes the observer once the
     * dialog is dismissed by any route, so the observer lasts only as long as the dialog. This
     * takes the dialog's dismiss listener slot, so a listener a caller sets afterwards replaces it
     * and the observer is then never removed.
     */
    private static void setLifecycleObserver(Dialog dialog, LifecycleOwner owner){
        GenericLifecycleObserver lifecycleobserver = (source, event) -> {
            if(event == Lifecycle.Event.ON_DESTROY){
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        };

        owner.getLifecycle().addObserver(lifecycleobserver);

        dialog.setOnDismissListener((d) -> {
            owner.getLifecycle().removeObserver(lifecycleobserver);
        });
    }

    public static void showProgressDialog(AppCompatActivity act, String message, boolean cancelable){
        mLoadingDialog = new ProgressDialog(act);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.setMessage(message);

        setLifecycleObserver(mLoadingDialog, act);

        if (!act.isFinishing()) {
            mLoadingDialog.show();
        }
    }

    /**
     * Does nothing if no progress dialog was ever created; the field is not cleared, so later
     * calls dismiss the same closed dialog again.
     */
    public static void dismissProgressDialog(){
        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
        }
    }
}
