// Stand-in for the device's document storage behind the system file and folder pickers
// (the Storage Access Framework): documents are files under [root], created through
// DocumentsContract.createDocument and written through ContentResolver.openOutputStream.
package tech.velvilix.uho.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File
import org.robolectric.Robolectric

class Documents : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument") return null
        @Suppress("DEPRECATION")
        val parent = DocumentsContract.getDocumentId(extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!)
        val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
        file("$parent/$name").createNewFile()
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri(AUTHORITY, "$parent/$name")) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        lateinit var root: File

        /** A document id "primary:Folder/name" is the file Folder/name under [root]. */
        fun file(documentId: String) = File(root, documentId.substringAfter(':')).also { it.parentFile!!.mkdirs() }

        fun install(dir: File) {
            root = dir
            Robolectric.setupContentProvider(Documents::class.java, AUTHORITY)
        }

        /** What the folder picker answers when the user picks [folder]. */
        fun tree(folder: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$folder")

        /** What the save dialog answers when the user saves as [path]. */
        fun document(path: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:$path")
    }
}
