/*
 * A result callback for redeeming a code. Both outcomes dismiss the progress dialog first, and
 * they show a dialog only while the fragment is still added, because requireContext needs an
 * attached fragment. On success the result array is not read and a fixed message is shown. On
 * error the code and text are logged, and the error text is shown as the message.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.manager.ManagerHelper
import org.json.JSONArray

/**
 * Ends the wait for a redeemed code and tells the user the outcome.
 */
internal class RedeemCodeCallback(
    private val progressDialog: ProgressDialog,
    private val fragment: DynamicMenuFragment
) : ManagerHelper.CallbackUIWithResult<JSONArray?> {

    override fun onSuccess(result: JSONArray?) {
        progressDialog.dismiss()
        if (fragment.isAdded) {
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.redeem_code_title)
                .setMessage(R.string.redeem_code_success_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    override fun onError(nErrorCode: Int, error: String?) {
        // The dialog is dismissed even when the fragment has gone, so the wait never stays on
        // screen.
        progressDialog.dismiss()
        fragment._logger.error("redeem code failed: $nErrorCode $error")
        if (fragment.isAdded) {
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.redeem_code_title)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
