// Stand-in (tests only): the system file picker's document provider; named in README.md.
package app.obvelor

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system file picker's side: audio files that tests hand to the app as content URIs. */
class AudioFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri) = "audio/wav"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** A file of [size] bytes named [name] (e.g. "one.wav"), offered as a content URI. */
        fun add(name: String, size: Int): Uri {
            Robolectric.setupContentProvider(AudioFiles::class.java, "test.audio")
            val uri = Uri.parse("content://test.audio/$name")
            val bytes = ByteArray(size) { (it * 31 + name.length).toByte() }
            shadowOf(TestSupport.app.contentResolver)
                .registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }
    }
}
