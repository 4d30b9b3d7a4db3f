package yb

import android.content.Context
import android.net.Uri
import java.io.IOException
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.sink

/** Marker directory under which content Uris travel as okio paths. */
private const val CONTENT_ROOT = "/content-uri"

/**
 * A content Uri as an okio path: the whole Uri, percent-encoded, is a single name under
 * CONTENT_ROOT, so okio's normalisation of "//" cannot touch it.
 */
fun Uri.toContentPath(): Path = CONTENT_ROOT.toPath() / Uri.encode(toString())

private fun Path.toContentUri(): Uri? =
    if (parent == CONTENT_ROOT.toPath()) Uri.parse(Uri.decode(name)) else null

/** The real file system, except that a copy into a content path is written through the resolver. */
class ContentResolverFileSystem(private val context: Context) : ForwardingFileSystem(FileSystem.SYSTEM) {

    override fun copy(source: Path, target: Path) {
        val uri = target.toContentUri() ?: return super.copy(source, target)
        val output = context.contentResolver.openOutputStream(uri)
            ?: throw IOException("cannot open $uri")
        delegate.source(source).buffer().use { input ->
            output.sink().buffer().use { it.writeAll(input) }
        }
    }
}
