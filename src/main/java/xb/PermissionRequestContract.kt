/*
 * Wraps the platform's multiple-permission request so callers pass an access kind, media list and
 * scope instead of permission names. Each step turns that input into PermissionHelper's list and
 * hands it to the wrapped contract.
 */
package xb

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** Requests the permissions PermissionHelper names for an access; answers true when all are granted. */
class PermissionRequestContract : ActivityResultContract<PermissionRequestContract.Input, Boolean>() {

    data class Input(
        val access: PermissionHelper.Access,
        val media: List<PermissionHelper.Media>,
        val scope: PermissionHelper.Scope,
    )

    /**
     * Every override delegates to this one instance, using the permission array derived from the
     * same input.
     */
    private val requestMultiple = ActivityResultContracts.RequestMultiplePermissions()

    private fun permissions(input: Input): Array<String> =
        PermissionHelper.getPermissions(input.access, input.media, input.scope).toTypedArray()

    override fun createIntent(context: Context, input: Input): Intent =
        requestMultiple.createIntent(context, permissions(input))

    // Nothing to ask, or everything already granted, answers without starting a request.
    override fun getSynchronousResult(context: Context, input: Input): SynchronousResult<Boolean>? =
        requestMultiple.getSynchronousResult(context, permissions(input))?.let { SynchronousResult(true) }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        val results = requestMultiple.parseResult(resultCode, intent)
        // An empty result map counts as refused; without the isNotEmpty check, all() over no
        // entries would answer true.
        return results.isNotEmpty() && results.values.all { it }
    }
}
