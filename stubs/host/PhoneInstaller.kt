/*
 * Stands in for the phone's package installer: a committed install session is answered as a
 * phone answers an app's own install, with STATUS_PENDING_USER_ACTION and the intent of its
 * confirmation window (Robolectric's installer answers with no status at all). The confirmation
 * window itself is not there: nothing is installed.
 */
package fr.alvoro.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class PhoneInstaller : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val id = ReflectionHelpers.getField<Int>(this, "sessionId")
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
        statusReceiver.sendIntent(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
            null, null,
        )
    }
}
