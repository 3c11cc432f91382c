package com.jalrafen.audiobible.fragment

import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.manager.ManagerHelper

/**
 * Runs the menu action again with the URL the server exchanged for its value, in the variant that
 * was chosen before the exchange.
 */
internal class UrlExchangeCallback(
    private val action: DynamicMenuAction,
    private val fragment: DynamicMenuFragment,
    private val authState: DynamicMenuFragment.AuthenticationState
) : ManagerHelper.CallbackUIWithResult<String?> {

    override fun onSuccess(result: String?) {
        if (result.isNullOrEmpty()) {
            fragment._logger.error("url exchange for '${action.value}' returned no url")
        } else if (fragment.isAdded) {
            fragment.performAction(DynamicMenuAction(action, result), authState)
        }
    }

    override fun onError(nErrorCode: Int, error: String?) {
        fragment._logger.error("url exchange for '${action.value}' failed: $nErrorCode $error")
    }
}
