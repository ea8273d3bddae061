package com.galtevel.angellegion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleLoginManager {
    private static final String TAG = "GoogleLoginManager";
    /**
     * Starts the Google sign-in screen. The id is passed to requestIdToken, so it must be the
     * server client id or no ID token comes back. signInRequestCode must match what
     * onActivityResult is given.
     */
    public static void initGoogle(Activity _act, String id, int signInRequestCode) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(id)  //"server_client_id"

                .requestEmail()

                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(_act, gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        _act.startActivityForResult(signInIntent, signInRequestCode);
    }

    public static   void onActivityResult(int requestCode, Intent data, int signInRequestCode) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        Log.d("unity", "onActivityResult----OK" + requestCode+ "  " + signInRequestCode+"  "+TAG);
        // Results for other request codes are ignored, so several activity results can share this
        // entry point.
        if (requestCode == signInRequestCode) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);


            handleSignInResult(task);
            Log.d("unity", "onActivityResult----OK"+TAG);
        }
    }

    private static   void handleSignInResult( Task<GoogleSignInAccount>    completedTask) {
        Log.d("unity", "handleSignInResult----OK");
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, so the success
            // logging below runs only for a signed-in account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d("unity", "getDisplayName--");

            // Signed in successfully.
            Log.d("unity", "getDisplayName----OK" +account.getDisplayName());
            Log.d("unity", "getId----OK" +account.getId());
            // Only log whether a token was returned, never the token itself.
            Log.d("unity", "getIdToken----OK" +(account.getIdToken() != null));
            Log.d("unity", "getEmail----OK" +account.getEmail());
            Log.d("unity", "getGivenName----OK" +account.getGivenName());
            Log.d("unity", "getAccount----OK" +account.getAccount().name);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("unity", "signInResult:failed code=" + e.getStatusCode() +    e.toString());
        }
    }


    /**
     * Builds a client with the same options as initGoogle. _act must really be an Activity, or the
     * cast below throws ClassCastException.
     */
    public  static   void GoogleSingOut(Context _act, String Id) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Id)  //"server_client_id"

                .requestEmail()

                .build();

        GoogleSignInClient     mGoogleSignInClient = GoogleSignIn.getClient(_act, gso);
        // The listener is empty, so the caller is never told when sign-out finishes or fails.
        mGoogleSignInClient.signOut().addOnCompleteListener((Activity)_act,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }
}
