package com.jalrafen.audiobible.fragment

import android.app.ProgressDialog
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.login.RegisteredItem
import com.jalrafen.audiobible.manager.ManagerHelper

/**
 * The server's answer to whether the menu action's required SKU is owned: an owned item runs the
 * action's success variant, anything else (not owned, or no answer) its failure variant.
 */
internal class ItemOwnedCallback(
    private val progressDialog: ProgressDialog,
    private val fragment: DynamicMenuFragment,
    private val action: DynamicMenuAction
) : ManagerHelper.CallbackUIWithResult<RegisteredItem?> {

    override fun onSuccess(result: RegisteredItem?) {
        progressDialog.dismiss()
        val state = if (result != null) DynamicMenuFragment.AuthenticationState.Authenticated else DynamicMenuFragment.AuthenticationState.Failed
        if (fragment.isAdded) {
            fragment.performAction(action, state)
        }
    }

    override fun onError(nErrorCode: Int, error: String?) {
        progressDialog.dismiss()
        fragment._logger.error("check item owned failed: $nErrorCode $error")
        if (fragment.isAdded) {
            fragment.performAction(action, DynamicMenuFragment.AuthenticationState.Failed)
        }
    }
}
