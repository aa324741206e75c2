/*
 * Hands a caller's identity to the phone hub on call("attach") and serves one small script file
 * through a pipe. All other provider operations do nothing. The script is served only to uid 2000
 * or root, only in mode "r", and only at the exact URI from HelperHandoff.usbScriptUri.
 */
package com.pelberio.mika.cap.phone.shell

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.HelperHandoff
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Hands helpers off to the phone hub through call("attach"), and serves the USB helper start
 * script to adb shell.
 */
open class HandoffProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The binder caller's uid and pid are read first, while this binder call is still running,
        // and passed to offer.
        val uid = Binder.getCallingUid()
        val pid = Binder.getCallingPid()
        // Any method other than "attach" returns null without touching the hub.
        if (method != "attach") return null
        val ctx = context ?: return null
        return PhoneServices.of(ctx).hub.offer(extras, uid, pid)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only adb shell (uid 2000) or root may read the start script.
        val callingUid = Binder.getCallingUid()
        if (callingUid != 2000 && callingUid != 0) {
            throw SecurityException("Only adb shell can read the helper start script")
        }
        val ctx = context ?: throw FileNotFoundException("Helper script unavailable")
        if (mode != "r" ||
            uri.toString() != HelperHandoff.usbScriptUri(ctx.packageName)) {
            throw FileNotFoundException("Unsupported helper script request")
        }
        val script = File(ctx.filesDir, "usb-start.sh")
        // A missing file, or one over 65536 bytes, is refused. This keeps the whole-file read
        // below bounded.
        if (!script.isFile || script.length() > 65536L) {
            throw FileNotFoundException("Open Kira Phone Assistant to prepare the helper script")
        }
        // The file is read before the pipe exists, so a read error is thrown to the caller and no
        // descriptor is left open.
        val bytes = script.readBytes()
        val pipe = ParcelFileDescriptor.createPipe()
        // The write runs on its own thread because a write larger than the pipe buffer blocks
        // until the reader drains it. Closing the stream gives the reader end-of-file, and an
        // IOException (for example, the reader closing early) is dropped.
        Thread({
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { out ->
                    out.write(bytes)
                }
            } catch (_: IOException) {
            }
        }, "HelperScriptRead").start()
        return pipe[0]
    }

    /**
     * Queries and all writes are unsupported: they return null or 0.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
    ): Int = 0
}
