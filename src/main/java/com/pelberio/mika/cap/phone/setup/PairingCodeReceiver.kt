package com.pelberio.mika.cap.phone.setup

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberio.mika.cap.phone.PhoneServices

/**
 * Takes the pairing code typed into the pairing notification's reply field and pairs with it; the
 * pairing port is looked up over mDNS, else the last one typed is used.
 */
class PairingCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE) ?: return
        PhoneServices.of(context).pairing.submit(code.toString(), null)
    }

    companion object {
        /** The reply field's key in the notification's results. */
        const val KEY_CODE = "pairing_code"
    }
}
