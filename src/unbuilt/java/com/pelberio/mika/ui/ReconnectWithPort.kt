/*
 * Connecting on the given port starts only after the shared shell's reconnect call returns.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.phone.PhoneServices

/** 先重连共享 shell，再按输入的端口连接。 */
suspend fun reconnectWithPort(phone: PhoneServices, port: Int) {
    phone.sharedShell.reconnect()
    phone.shellManager.connectWithPort(port)
}
