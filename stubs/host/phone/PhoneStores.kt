// Installs the phone's stand-ins into the Robolectric host: the call log, SMS and contacts
// providers, the "AndroidKeyStore" JCA provider and a shared-storage volume. The tests and the
// start call install().
package phone

import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

object PhoneStores {
    fun install() {
        Robolectric.setupContentProvider(CallLogStore::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(SmsStore::class.java, Telephony.Sms.CONTENT_URI.authority)
        Robolectric.setupContentProvider(ContactsStore::class.java, ContactsContract.AUTHORITY)
        // A fresh keystore each time, as the providers start from a fresh app directory.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        // The phone's shared-storage volume: Environment.isExternalStorageManager() reads the first.
        ShadowEnvironment.addExternalDir("emulated")
    }
}
