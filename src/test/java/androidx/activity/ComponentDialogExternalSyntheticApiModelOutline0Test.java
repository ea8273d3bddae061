/*
 * Calls overloads of the helper class under Robolectric and checks the platform object each
 * returns or changes, with a real set-up Activity as the context. One test covers them all, so the
 * first failing assertion hides the rest.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.inspector.InspectionCompanion;
import android.window.OnBackInvokedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each helper does its one platform call. */
@RunWith(RobolectricTestRunner.class)
public class ComponentDialogExternalSyntheticApiModelOutline0Test {
    @Test
    public void eachHelperDoesItsPlatformCall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The channel is expected to report back the id, name and importance passed in.
        NotificationChannel channel = ComponentDialogExternalSyntheticApiModelOutline0.m("news", "News", NotificationManager.IMPORTANCE_LOW);
        assertEquals("news", channel.getId());
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        Intent work = new Intent("work");
        assertSame(work, ComponentDialogExternalSyntheticApiModelOutline0.m(work).getIntent());
        assertEquals("shortcut", ComponentDialogExternalSyntheticApiModelOutline0.m(activity, "shortcut").setShortLabel("Go").build().getId());
        // The exact class is compared, so a subclass would fail.
        assertEquals(InspectionCompanion.UninitializedPropertyMapException.class, ComponentDialogExternalSyntheticApiModelOutline0.m().getClass());

        OnBackInvokedCallback callback = () -> { };
        // The (Object) cast selects the Object overload; a bare null would match several overloads
        // and not compile.
        assertNull(ComponentDialogExternalSyntheticApiModelOutline0.m((Object) null));
        assertSame(callback, ComponentDialogExternalSyntheticApiModelOutline0.m((Object) callback));
        // A plain Object is no OnBackInvokedCallback, so a ClassCastException is expected.
        assertThrows(ClassCastException.class, () -> ComponentDialogExternalSyntheticApiModelOutline0.m(new Object()));

        ComponentDialog dialog = new ComponentDialog(activity);
        assertSame(dialog.getOnBackInvokedDispatcher(), ComponentDialogExternalSyntheticApiModelOutline0.m(dialog));

        // Only that this call returns without throwing is checked.
        ComponentDialogExternalSyntheticApiModelOutline0.m_3();

        Configuration configuration = new Configuration();
        // A fresh Configuration starts with colorMode undefined, so the equality below shows the
        // value was written.
        ComponentDialogExternalSyntheticApiModelOutline0.m(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);
    }
}
