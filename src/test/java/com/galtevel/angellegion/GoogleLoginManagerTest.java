/*
 * Drives GoogleLoginManager through a real MainActivity under Robolectric and checks what it
 * writes under the "unity" log tag. initGoogle is expected to start SignInHubActivity for result
 * under GOOGLE_SIGN_IN. Each test then delivers a hand-built result with
 * ShadowActivity.receiveResult, which reaches MainActivity.onActivityResult and from there
 * GoogleLoginManager. Sign-out is checked against the Play services account storage instead of the
 * log.
 */
package com.galtevel.angellegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Google's sign-in screen is not here: each test hands MainActivity the screen's result itself. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginManagerTest {
    private static final String CLIENT_ID = "1234-abc.apps.googleusercontent.com";

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Google sign-in.
    @Test
    public void signInLogsTheAccountFromTheScreensResult() {
        GoogleLoginManager.initGoogle(activity, CLIENT_ID, MainActivity.GOOGLE_SIGN_IN);
        // Takes the intent initGoogle started; if none was started this is null and the next line
        // fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.GOOGLE_SIGN_IN, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());

        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("player@example.com", "com.google"));
        // The account goes in the "googleSignInAccount" extra for the sign-in client to read back;
        // both expected log lines then end with its email.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        assertTrue(unityLog().contains("getEmail----OKplayer@example.com"));
        assertTrue(unityLog().contains("getAccount----OKplayer@example.com"));
    }

    @Test
    public void signInLogsACancelAndIgnoresOtherRequestCodes() {
        GoogleLoginManager.initGoogle(activity, CLIENT_ID, MainActivity.GOOGLE_SIGN_IN);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // Only the start of the line is matched, so the Status code must follow "code=" directly.
        assertTrue(unityLog().stream().anyMatch(m -> m.startsWith("signInResult:failed code=12501")));

        // Cleared so the check below sees only what the second result logs.
        ShadowLog.clear();
        // receiveResult looks up the request code by the intent that was started, so this
        // ACTION_VIEW intent is first started under code 7, which is not GOOGLE_SIGN_IN.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW), 7);
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_VIEW), Activity.RESULT_OK, new Intent());
        assertTrue(unityLog().stream().noneMatch(m -> m.startsWith("handleSignInResult")));
    }

    // Google sign-out.
    @Test
    public void signOutForgetsTheStoredAccount() {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("player@example.com", "com.google"));
        // Saving straight into Storage signs the account in without the sign-in screen, as the
        // next assertion confirms.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));

        GoogleLoginManager.GoogleSingOut(activity, CLIENT_ID);
        // The storage is checked only after the main looper runs its queued work, so a sign-out
        // that completes there is seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    private static List<String> unityLog() {
        return ShadowLog.getLogsForTag("unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
