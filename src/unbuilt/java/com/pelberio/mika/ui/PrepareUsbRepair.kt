/*
 * Prepares the USB repair script and ignores whether preparation succeeded.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.phone.PhoneServices

/** 准备 USB 修复脚本。 */
suspend fun prepareUsbRepair(phone: PhoneServices) {
    phone.shellManager.usbScript.prepareRepair()
}
