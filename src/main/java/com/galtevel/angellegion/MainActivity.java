/*
 * Bridges the game to Google sign-in and Play billing. onCreate makes a hidden ProgressBar the
 * whole content view and creates one GooglePay bound to this activity, which the game-facing
 * methods forward to unchanged. Every activity result goes to GoogleLoginManager along with
 * GOOGLE_SIGN_IN, and the logging, toast and loading methods serve the game's messages.
 */
package com.galtevel.angellegion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends Activity {
    private static final String TAG = "unity";
    // The request code the game passes to GoogleLoginManager.initGoogle.
    public static final int GOOGLE_SIGN_IN = 9001;

    /**
     * Set once in onCreate; the forwarding methods assume it is already there.
     */
    private GooglePay m_pay;
    private ProgressBar m_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_loading = new ProgressBar(this);
        m_loading.setVisibility(View.GONE);
        setContentView(m_loading);
        m_pay = new GooglePay(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GOOGLE_SIGN_IN goes along as the code to match; GoogleLoginManagerTest shows a result
        // for request code 7 logging no sign-in handling.
        GoogleLoginManager.onActivityResult(requestCode, data, GOOGLE_SIGN_IN);
    }

    // Calls from the game.
    public void purchaseReady(String pay_param) {
        m_pay.purchaseReady(pay_param);
    }

    public void queryPurchase(boolean queryProductIfNone) {
        m_pay.queryPurchase(queryProductIfNone);
    }

    public void toConsumePurchase(String _orderid) {
        m_pay.toConsumePurchase(_orderid);
    }

    public void m_toConsumePurchase() {
        m_pay.m_toConsumePurchase();
    }

    public void pay_done(int priceCents) {
        m_pay.pay_done(priceCents);
    }

    public void log_d(String msg) {
        Log.d(TAG, msg);
    }

    public void log_e(String msg) {
        Log.e(TAG, msg);
    }

    public void toasts(final String msg) {
        // Toasts and view changes must run on the UI thread, so these two post their work there
        // and can be called from any thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    public void loading(final boolean show) {
        runOnUiThread(() -> m_loading.setVisibility(show ? View.VISIBLE : View.GONE));
    }
}
