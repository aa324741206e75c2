/*
 * Copies a USB backup command to the clipboard only after the repair script is prepared, then
 * shows a short confirmation toast; if preparation returns false, it shows a long failure message
 * and leaves the clipboard unchanged.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices

/** 复制备用命令：脚本准备好后才写入剪贴板；准备失败则提示。 */
suspend fun copyUsbCommand(phone: PhoneServices, context: Context, usbCommand: String) {
    // The command is copied only when this call returns true.
    if (phone.shellManager.usbScript.prepareRepair()) {
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(PhoneSetupCopy.USB_BACKUP, usbCommand))
        Toast.makeText(context, PhoneSetupCopy.USB_COPIED, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, R.string.phone_usb_prepare_failed, Toast.LENGTH_LONG).show()
    }
}
