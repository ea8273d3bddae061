/*
 * Wraps single Android platform calls in static functions: several constructors, a cast, a
 * property read and a field write. Each function returns the new object or the value it read. They
 * share no state and need no call order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

public object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun m(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    public fun m(intent: Intent?): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    public fun m(context: Context?, id: String?): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    public fun m(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    public fun m(callback: Any?): OnBackInvokedCallback? {
        // A null argument yields null, and any non-null object that is not an
        // OnBackInvokedCallback throws ClassCastException.
        return callback as OnBackInvokedCallback?
    }

    @JvmStatic
    public fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        // Reads the dispatcher from the given dialog on every call instead of caching it.
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    public fun m_3() {
    }

    @JvmStatic
    public fun m(configuration: Configuration, colorMode: Int) {
        // Changes the passed Configuration in place, so the caller sees the new color mode on the
        // same object.
        configuration.colorMode = colorMode
    }
}
