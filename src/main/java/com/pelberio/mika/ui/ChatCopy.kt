/*
 * Collects the chat screen's user-visible text in one object and maps chat state to it: the hour,
 * exchange status, step effect codes and composer mode each turn into a localized string, and for
 * the subtitle also a tone. Each text property is a getter that calls tr on every read instead of
 * storing the string. The conversation title comes from title, which calls plainTitle; plainTitle
 * strips page, quote, attachment and screen markers through four helper objects in a fixed nesting
 * order. branchTitle and clock are pure formatting with no lookups.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural

/** 聊天页面向用户各处的可见文字，集中到一处，不让逻辑和文案混在一起。 */
object ChatCopy {

    /** 步骤列表默认展示的步数。 */
    const val VISIBLE_STEPS = 5

    /** 按当前小时挑一句问候语。 */
    fun greeting(hour: Int): String = when (hour) {
        in 5..10 -> tr(R.string.chat_greeting_morning)
        in 11..12 -> tr(R.string.chat_greeting_noon)
        in 13..17 -> tr(R.string.chat_greeting_afternoon)
        in 18..22 -> tr(R.string.chat_greeting_evening)
        else -> tr(R.string.chat_greeting_night)
    }

    /** 空对话时的默认提示语。 */
    val EMPTY_PROMPT: String
        get() = tr(R.string.chat_empty_prompt)

    /** 空对话时展示的示例。 */
    val examples: List<Example>
        get() {
            // The same creator text is both the Web example's visible label and the first line of
            // its prompt, so the card shows only the label while the input box also gets an
            // address on a second line.
            val creator = tr(R.string.chat_example_creator)
            return listOf(
                Example(
                    ExampleKind.App,
                    tr(R.string.chat_example_message),
                ),
                Example(
                    ExampleKind.App,
                    tr(R.string.chat_example_group_summary),
                ),
                Example(
                    ExampleKind.App,
                    tr(R.string.chat_example_jobs),
                ),
                Example(
                    ExampleKind.App,
                    tr(R.string.chat_example_music),
                ),
                Example(ExampleKind.Device, tr(R.string.chat_example_alarms)),
                // 展示文字不变；填进输入框的还换行附上地址
                Example(
                    ExampleKind.Web,
                    creator,
                    prompt = "$creator\nhttps://relay.demo.example:6868/",
                ),
            )
        }

    /** 应用名称。 */
    val APP_TITLE: String
        get() = tr(R.string.app_name)

    /** 对话标题：取第一个非空目标的纯文本标题。 */
    fun title(exchanges: List<Exchange>): String =
        exchanges.firstOrNull { it.goal.isNotBlank() }?.goal?.let { plainTitle(it) } ?: ""

    /** 去掉附页、引用、附件和屏幕标记后，取第一条非空行。 */
    fun plainTitle(text: String): String =
        ScreenCopy.plain(AttachmentMessage.plain(QuoteMessage.words(AttachedPage.words(text))))
            .lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    /**
     * 分支的标题：按码点截断 [base]，给 [suffix] 留出位置，使总长不超过 [max]。
     */
    fun branchTitle(base: String, suffix: String, max: Int = 24): String {
        // The limit counts code points of base, with the suffix's length reserved first. For
        // example, max 24 with suffix " (2)" of length 4 leaves 20. If the suffix is longer than
        // max, the limit becomes 0 and only the suffix is returned.
        val limit = (max - suffix.length).coerceAtLeast(0)
        // 按码点前进，避免把代理对拆开
        var end = 0
        var count = 0
        // end is a UTF-16 index and count is a code point count. For "ab😀c" with limit 3, the
        // emoji advances end by 2, so the loop stops at end 4 and count 3, which keeps "ab😀".
        while (end < base.length && count < limit) {
            end += Character.charCount(base.codePointAt(end))
            count++
        }
        // Trailing spaces left at the cut are dropped so the suffix does not follow a space. An
        // empty base yields just the suffix.
        val head = base.substring(0, end).trimEnd()
        return "$head$suffix"
    }

    /** 保留对话的副标题。 */
    val KEPT_PAGE: String
        get() = tr(R.string.kept_chat_sub)

    /**
     * 输入框上方副标题的文字与色调；没有需要提示的状态时为 null。
     */
    fun subtitle(ex: Exchange?, place: String?): Pair<String, Tone>? = when (ex?.status) {
        // A null exchange also lands here, because the safe call makes the status null.
        null -> null
        // The place name is added to the working text only when it is non-blank.
        ExchangeStatus.Working -> (if (place.isNullOrBlank()) tr(R.string.chat_working) else tr(R.string.chat_working_on, place)) to Tone.Accent
        ExchangeStatus.WaitingUnlock -> tr(R.string.chat_wait_unlock) to Tone.Warn
        is ExchangeStatus.Queued -> tr(R.string.chat_queued) to Tone.Accent
        is ExchangeStatus.NeedsTakeover, is ExchangeStatus.NeedsInput,
        is ExchangeStatus.NeedsConfirmation, is ExchangeStatus.Paused -> tr(R.string.chat_waiting_for_you) to Tone.Warn
        else -> null
    }

    /** 执行进度行：停下等人时显示已暂停，否则显示当前进展。 */
    fun progressLine(ex: Exchange): String =
        when {
            // The paused check runs first, so waiting states show the paused text even when live
            // progress exists. When liveLine gives null, the generic working text is used.
            paused(ex.status) -> tr(R.string.chat_paused)
            else -> liveLine(ex) ?: tr(R.string.chat_working)
        }

    /**
     * These are the same waiting statuses that subtitle marks with Warn. Working and Queued are
     * not treated as paused.
     */
    fun paused(status: ExchangeStatus): Boolean =
        status is ExchangeStatus.NeedsTakeover || status is ExchangeStatus.NeedsInput ||
            status is ExchangeStatus.NeedsConfirmation || status is ExchangeStatus.Paused ||
            status == ExchangeStatus.WaitingUnlock

    /** 录音计时：毫秒转成 M:SS（超过一小时再补小时位）。 */
    fun clock(ms: Long): String {
        // Negative durations clamp to zero, and partial seconds are truncated. For example,
        // 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and the text is "1:02:05". 65,000 ms gives
        // "1:05".
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** 折叠起来的更早步骤的说明。 */
    fun earlierSteps(n: Int): String =
        trPlural(R.plurals.chat_earlier_steps, n)

    /** 后台运行的说明。 */
    val BACKGROUND_NOTE: String
        get() = tr(R.string.chat_background_note)

    /** 把步骤的 effect 代码换成展示用的结果词；未知代码视为失败。 */
    fun effectLabel(effect: String?): String = when (effect) {
        // Both null and "" give an empty label, which actionLine then drops. Any unrecognized
        // code, such as "timeout", gets the failed text.
        null -> ""
        "done", "changed", "place_changed" -> tr(R.string.result_effective)
        "no_effect", "unchanged" -> tr(R.string.result_unchanged)
        "small_change" -> tr(R.string.effect_small_change)
        "completed" -> tr(R.string.result_completed)
        "" -> ""
        else -> tr(R.string.step_failed)
    }

    /** 一段步骤树上一格的文案：动作名 · 作用对象 · 结果，缺哪块跳哪块。 */
    fun actionLine(a: StepAction): String {
        // A blank target and an empty result are left out, so no empty segment or doubled
        // separator appears. The label is always kept as given.
        val target = a.target?.takeIf { it.isNotBlank() }
        val result = effectLabel(a.effect).takeIf { it.isNotBlank() }
        return listOfNotNull(a.label, target, result).joinToString(" · ")
    }

    /** 输入框的占位说明：执行中、等回答、空闲三种状态各一句。 */
    fun placeholder(mode: ComposerMode, hasHistory: Boolean): String = when (mode) {
        ComposerMode.Busy -> tr(R.string.chat_placeholder_busy)
        ComposerMode.Answer -> tr(R.string.chat_placeholder_answer)
        // An idle composer with no history reuses the empty-conversation prompt.
        ComposerMode.Idle -> if (hasHistory) tr(R.string.chat_placeholder_more) else EMPTY_PROMPT
    }

    /** 录音时输入框的占位说明，按状态各一句。 */
    fun voicePlaceholder(mode: ComposerMode): String = when (mode) {
        // Unlike placeholder, the idle voice text does not depend on whether history exists.
        ComposerMode.Busy -> tr(R.string.voice_placeholder_busy)
        ComposerMode.Answer -> tr(R.string.voice_placeholder_answer)
        ComposerMode.Idle -> tr(R.string.voice_placeholder_idle)
    }

    /** 示例的类别：做什么事用什么入口。 */
    enum class ExampleKind { App, Web, File, Schedule, Device }

    /** 空对话卡片的示例条目：[text] 是展示文字，[prompt] 是填进输入框的内容，默认同 [text]。 */
    data class Example(val kind: ExampleKind, val text: String, val prompt: String = text)

    /**
     * subtitle uses Accent for working and queued states and Warn for waiting states.
     */
    enum class Tone { Accent, Warn, Ok }
}
