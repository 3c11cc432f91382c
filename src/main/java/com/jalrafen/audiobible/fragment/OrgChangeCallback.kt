package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.manager.ManagerHelper

/**
 * Ends the wait for an organization change. The new menu arrives through the organization-updated
 * broadcast; a failure is shown to the user.
 */
internal class OrgChangeCallback(private val progressDialog: ProgressDialog) : ManagerHelper.CallbackUIWithResult<Boolean?> {

    override fun onSuccess(result: Boolean?) {
        progressDialog.dismiss()
    }

    override fun onError(nErrorCode: Int, error: String?) {
        progressDialog.dismiss()
        AlertDialog.Builder(progressDialog.context)
            .setTitle(R.string.change_org_failed_title)
            .setMessage(error)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
