/*
 * Holds the Chinese copy for pairing a Linux phone's built-in terminal, and the settings card that
 * shows that pairing. PhoneSetupCopy turns a BuiltinShellStatus into a trailing value with a tone
 * and a longer subtitle line. PhoneHelperSection passes the status through both, lays out a status
 * row, a re-pair row and an unpair row, and keeps a local flag that opens a confirmation dialog
 * before onUnpair runs. WorkingLine and PillButton are small styled pieces built on the same theme
 * and button components.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Plain string constants plus two pure functions of BuiltinShellStatus; nothing here holds state,
 * so the functions can run on every recomposition.
 */
internal object PhoneSetupCopy {
    const val TITLE = "Linux 手机内置终端"
    const val INTRO =
        "Mika 可以通过 Linux 手机内置的终端控制长泤、桌面配置、CPU 状态和 AI CLI 模式。" +
            "配对过程需要开启 Linux 手机的“开发者选项”和“无线调试”。"
    const val DETECTED = "检测到配对服务"
    const val NOT_DETECTED = "未检测到配对服务"

    const val SCAN_PAIRING = "扫描手机"
    const val MANUAL = "手动输入"
    const val PAIRING_CODE_HEADER = "PAIRING CODE"
    const val NEXT_TO_SERVICE = "下一步：端口"
    const val PAIR = "配对"
    val SCANNING_PORTS = "正在查找端口…"
    const val NO_IP_ERROR = "需要手机 IP。"
    const val NO_PORT_ERROR = "没扫到配对端口，请输入无线调试里的端口。"
    const val CONFIRM_PORT_HEADER = "PAIRING PORT"
    const val AUTO_FIND_PORTS = "自动查找端口"
    /**
     * Used in three places: the Probing value, the Probing subtitle (behind the offline prefix
     * when offline) and the WorkingLine text when not scanning.
     */
    val WORKING = "正在与手机通信…"
    const val PAIRED = "已连接"
    const val NOT_PAIRED = "未配对"

    const val AUTOPILOT_TITLE = "通过无线调试配对"
    const val AUTOPILOT_INTRO = "Mika 会直接打开 Linux 手机的配对界面，把两个六位数字填好；请点一次“配对”，随后继续开启无线调试。"
    const val OPEN_PAIRING = "继续配对"
    const val AUTOPILOT_DEAD_HEADER = "无法完成扫码"
    const val AUTOPILOT_RETRY = "重新开始"
    const val ABANDON = "放弃"
    const val CLOSE = "关闭"

    const val DIALOG_TITLE = "解除配对？"
    const val DIALOG_TEXT = "对方会收到断线提示。下次使用需要重新配对。"
    val UNPAIR = "解除配对"

    val ROW_TITLE = "此设备"
    val REPAIR = "重新配对"
    val UNPAIR_SUBTITLE = "移除本地配对密钥"
    val REPAIR_SUBTITLE = "更换手机或重建配对"
    const val TAP_HINT = "点此重试"
    /**
     * Appended directly after a LinkDown reason in the online subtitle, so it starts with its own
     * separator.
     */
    const val RETRY_MARKER = " · 点此重试"

    // Shown when background running is denied; names the setting the user has to change.
    const val BG_DENIED =
        "后台运行权限被拒绝——无法保持连接。" +
            "到系统设置 → 应用 → Mika → 电池，" +
            "允许无限制的后台活动，然后在此重试。"

    /**
     * A Failed status yields Bad; a LinkDown status shows its friendly reason in the neutral tone.
     */
    fun statusValue(status: BuiltinShellStatus): Pair<String, ValueTone> = when (status) {
        // Only Paired maps to Good; NotPaired, Probing and LinkDown all use Default.
        BuiltinShellStatus.Paired -> PAIRED to ValueTone.Good
        BuiltinShellStatus.NotPaired -> NOT_PAIRED to ValueTone.Default
        BuiltinShellStatus.Probing -> WORKING to ValueTone.Default
        is BuiltinShellStatus.LinkDown -> status.reason.toFriendly() to ValueTone.Default
        is BuiltinShellStatus.Failed -> TAP_HINT to ValueTone.Bad
    }

    /**
     * The online flag picks between two tables; NotPaired gets the same sentence in both.
     */
    fun statusLine(status: BuiltinShellStatus, online: Boolean): String {
        // Offline, LinkDown and Failed share one line, so the LinkDown reason is dropped: a
        // LinkDown status reads "手机离线——点此重试" instead of its friendly reason.
        if (!online) return when (status) {
            BuiltinShellStatus.Paired -> "手机离线——未进入后台。"
            BuiltinShellStatus.NotPaired -> "连接、配对后按下电源，Mika 会返回这里。"
            BuiltinShellStatus.Probing -> "手机离线——$WORKING"
            is BuiltinShellStatus.LinkDown, is BuiltinShellStatus.Failed -> "手机离线——$TAP_HINT"
        }
        // Online, a LinkDown status yields its friendly reason followed by " · 点此重试", while Failed
        // shows only the bare hint.
        return when (status) {
            BuiltinShellStatus.Paired -> "进入后台时，Mika 会断开终端工作连接。"
            BuiltinShellStatus.NotPaired -> "连接、配对后按下电源，Mika 会返回这里。"
            BuiltinShellStatus.Probing -> WORKING
            is BuiltinShellStatus.LinkDown -> "${status.reason.toFriendly()}$RETRY_MARKER"
            is BuiltinShellStatus.Failed -> TAP_HINT
        }
    }
}

/**
 * Draws a 16 dp accent spinner beside a caption; scanning true shows the port-search text, false
 * the generic working text, and the "setup-working" tag lets UI tests find the caption.
 */
@Composable
private fun WorkingLine(scanning: Boolean) {
    Row(
        modifier = Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MikaTheme.colors.accent,
            strokeWidth = 2.dp,
        )
        Text(
            text = if (scanning) PhoneSetupCopy.SCANNING_PORTS else PhoneSetupCopy.WORKING,
            modifier = Modifier.testTag("setup-working"),
            color = MikaTheme.colors.ink2,
            fontSize = 13.5.sp,
        )
    }
}

/**
 * Small MikaButton with 10 dp top padding; primary picks the Primary kind over Tonal, and a null
 * tag adds no test tag at all.
 */
@Composable
internal fun PillButton(
    label: String,
    primary: Boolean,
    tag: String? = null,
    onClick: () -> Unit,
) {
    MikaButton(
        text = label,
        onClick = onClick,
        modifier = Modifier
            .padding(top = 10.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        kind = if (primary) ButtonKind.Primary else ButtonKind.Tonal,
        size = ButtonSize.Small,
    )
}

/**
 * usbDebugging defaults to true and is handed to statusLine as its online flag, so callers that
 * omit it always get the online subtitles.
 */
@Composable
fun PhoneHelperSection(
    status: BuiltinShellStatus,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    usbDebugging: Boolean = true,
) {
    // Remembered across recompositions; only the dialog's three exits reset it to false.
    var confirmUnpair by remember { mutableStateOf(false) }
    GroupCard {
        // Every status except NotPaired counts as paired, so Probing, LinkDown and Failed all
        // still allow unpairing.
        val paired = status != BuiltinShellStatus.NotPaired
        // The tone chooses the trailing text colour below; the value text comes from the same
        // call.
        val (statusValue, statusTone) = PhoneSetupCopy.statusValue(status)
        // Device row: leading icon, title, and the status as trailing text.
        ListRow(
            leading = MikaIcons.phone,
            title = PhoneSetupCopy.ROW_TITLE,
            subtitle = PhoneSetupCopy.statusLine(status, usbDebugging),
            loading = status == BuiltinShellStatus.Probing,
            trailing = {
                Text(
                    text = statusValue,
                    color = when (statusTone) {
                        // This when has to cover every ValueTone, including Ok, even though
                        // statusValue never returns it.
                        ValueTone.Good -> MikaTheme.colors.good
                        ValueTone.Ok -> MikaTheme.colors.ok
                        ValueTone.Bad -> MikaTheme.colors.bad
                        ValueTone.Default -> MikaTheme.colors.ink
                    },
                    fontSize = 14.sp,
                )
            },
        )
        // Re-pair has no paired check and stays clickable in every status, including NotPaired.
        ListRow(
            leading = MikaIcons.link,
            title = PhoneSetupCopy.REPAIR,
            subtitle = PhoneSetupCopy.REPAIR_SUBTITLE,
            onClick = onRepair,
            trailing = { ChevronIcon(modifier = Modifier.padding(2.dp)) },
        )
        // Unpair is red and clickable unless the status is NotPaired; then it stays neutral and inert.
        ListRow(
            leading = MikaIcons.close,
            title = PhoneSetupCopy.UNPAIR,
            subtitle = PhoneSetupCopy.UNPAIR_SUBTITLE,
            tone = if (paired) MikaTheme.colors.bad else MikaTheme.colors.ink3,
            leadingTone = if (paired) TileTone.Bad else TileTone.Neutral,
            onClick = if (paired) ({ confirmUnpair = true }) else null,
        )
    }

    // Composed outside the card, and only while the flag is set.
    if (confirmUnpair) {
        // Outside taps and Cancel only clear the flag; the confirm button clears it before calling
        // onUnpair, so the dialog leaves on the next recomposition and each confirm tap calls
        // onUnpair once.
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnpair = false
                    onUnpair()
                }) { Text(PhoneSetupCopy.UNPAIR) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text("取消") }
            },
            title = { Text(PhoneSetupCopy.DIALOG_TITLE) },
            text = { Text(PhoneSetupCopy.DIALOG_TEXT) },
        )
    }
}
