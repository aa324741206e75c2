package com.pelberio.mika.cap.phone.setup

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Process
import android.util.Log
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.core.shell.HelperHandoff
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes the private USB provider startup file. The generator lives in Core.
 */
internal class UsbStartScript(
  context: Context,
  private val hub: HelperHub,
) {
  private val app = context.applicationContext
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var started = false
  private var repairBinder: IBinder? = null
  private var repairGeneration = -1

  private val file: File get() = File(app.filesDir, "usb-start.sh")

  /** The command that starts the USB provider for this package. */
  fun command(): String = HelperHandoff.usbProviderCommand(app.packageName)

  /** Rewrites the script whenever the helper shell or nonce changes; only the first call starts observing. */
  @Synchronized
  fun start() {
    // Repeated calls never start a second collector.
    if (started) return
    started = true
    scope.launch {
      HelperHandoff.usbScriptWrites(hub.shell, hub.nonceResets).collect { write() }
    }
  }

  /** Rewrites the script in the background. */
  fun refresh() {
    scope.launch { write() }
  }

  /**
   * Rewrites before showing an explicit repair command, recording the current helper binder and
   * nonce generation as the repair baseline.
   */
  suspend fun prepareRepair(): Boolean = withContext(Dispatchers.IO) {
    write(recordRepairBaseline = true)
  }

  /**
   * Uses the same lock as start, so writes from the collector, refresh and prepareRepair never
   * interleave.
   */
  private fun write(recordRepairBaseline: Boolean = false): Boolean = synchronized(this) {
    val binder = hub.shell.value?.asBinder()
    val generation = hub.nonceResets.value.toInt()
    if (recordRepairBaseline) {
      repairBinder = binder
      repairGeneration = generation
    }
    // True only while the binder and nonce generation still match the baseline set by
    // prepareRepair. The initial baseline is null and -1, so it is false before any repair unless
    // the generation is -1.
    val atRepairBaseline = repairGeneration == generation && repairBinder == binder
    // Reserve only when a helper binder exists and differs from the repair baseline, so a repair
    // write itself never reserves.
    val reserve = binder != null && !atRepairBaseline
    val generated = runCatching {
      HelperHandoff.usbFile(reserve, app.applicationInfo.sourceDir, app.packageName, Process.myUid(), {
        ownCertPin(app)
      }, hub::scriptNonce, file.absolutePath)
    }
    generated.onFailure { Log.w(TAG, "cannot build ${file.name}", it) }
    val script = generated.getOrNull() ?: return@synchronized false
    val result = runCatching {
      // Renaming a finished temporary file means readers never see a half-written script.
      val temporary = File(file.parentFile, "${file.name}.tmp")
      temporary.writeText(script)
      // On a failed rename the old file is deleted and the rename retried once. A second failure
      // throws, and the write returns false.
      if (!temporary.renameTo(file)) {
        file.delete()
        check(temporary.renameTo(file)) { "rename failed" }
      }
      // Remove any stale copy left in external storage.
      app.getExternalFilesDir(null)?.let { File(it, "usb-start.sh").delete() }
    }
    result.onFailure { Log.w(TAG, "cannot write ${file.name}", it) }
    result.isSuccess
  }

  private companion object {
    const val TAG = "MikaUsbStart"
  }
}

/** Pin of this app's own signing certificate. */
fun ownCertPin(context: Context): String {
  val signer = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    .signingInfo
    ?.apkContentsSigners
    ?.map { it.toByteArray() }
  // Throws rather than returning an empty pin when no signer can be read.
  return HelperHandoff.certPin(signer) ?: error("cannot read own signing certificate")
}
