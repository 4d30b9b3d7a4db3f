package xb

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Works out which storage permissions a file access needs on the running release. */
class PermissionHelper(private val context: Context) {

    enum class Access { READ, READ_AND_WRITE }

    enum class Media { Image, Document }

    /** Self: files the app itself creates or picks. */
    enum class Scope { Self }

    fun hasAccess(access: Access, media: List<Media>, scope: Scope): Boolean =
        getPermissions(access, media, scope).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    companion object {
        fun getPermissions(access: Access, media: List<Media>, scope: Scope): List<String> {
            val sdk = Build.VERSION.SDK_INT
            return when {
                // Android 13 split storage reads by media type; documents in the app's own scope
                // need none.
                sdk >= Build.VERSION_CODES.TIRAMISU ->
                    if (Media.Image in media) listOf(Manifest.permission.READ_MEDIA_IMAGES) else emptyList()
                // Scoped storage: writing through MediaStore needs no permission, reading does.
                sdk >= Build.VERSION_CODES.Q -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                access == Access.READ_AND_WRITE -> listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                )
                else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }
}
