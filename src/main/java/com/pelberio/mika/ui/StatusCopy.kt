package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Problem

/** Text for the system status card and its explanation dialog. */
object StatusCopy {

    /** The status card's text for one problem; [link] labels its button. */
    data class Banner(val title: String, val detail: String, val link: String)

    /** The explanation dialog: [action] labels the button that runs [fix], when there is one. */
    data class Explain(val title: String, val body: String, val action: String?, val fix: Fix?)

    /** The fix a tap runs at once, without an explanation first; null opens the dialog. */
    fun directFix(p: Problem): Fix? = when (p) {
        Problem.NoModel -> Fix.AddModel
        Problem.PhoneNotSetUp -> Fix.OpenPhoneSetup
        Problem.NotificationsOff -> Fix.AllowNotifications
        else -> null
    }

    /** The fix the explanation dialog offers, if any. */
    private fun dialogFix(p: Problem): Fix? = when (p) {
        Problem.AccessibilityOff -> Fix.OpenAccessibility
        Problem.AttentionLowered -> Fix.OpenAttentionChannel
        Problem.ResultLowered -> Fix.OpenResultChannel
        else -> directFix(p)
    }

    fun banner(p: Problem): Banner {
        val (title, detail) = text(p)
        val link = if (directFix(p) != null || dialogFix(p) != null) tr(R.string.stg_fix) else tr(R.string.stg_why)
        return Banner(title, detail, link)
    }

    fun explain(p: Problem, androidRelease: String): Explain {
        val (title, detail) = text(p)
        val body = if (p == Problem.PhoneUnsupported) tr(R.string.stg_problem_unsupported_body, androidRelease) else detail
        val fix = dialogFix(p)
        return Explain(title, body, fix?.let { tr(R.string.stg_open_settings) }, fix)
    }

    private fun text(p: Problem): Pair<String, String> = when (p) {
        Problem.NoModel -> tr(R.string.stg_problem_no_model) to tr(R.string.stg_problem_no_model_detail)
        Problem.PhoneUnsupported -> tr(R.string.stg_problem_unsupported) to tr(R.string.stg_problem_unsupported_detail)
        Problem.PhoneNotSetUp -> tr(R.string.stg_problem_phone) to tr(R.string.stg_problem_phone_detail)
        Problem.AccessibilityOff -> tr(R.string.stg_problem_a11y) to tr(R.string.stg_problem_a11y_detail)
        Problem.NotificationsOff -> tr(R.string.stg_problem_notif) to tr(R.string.stg_problem_notif_detail)
        Problem.AttentionLowered -> tr(R.string.stg_problem_attention) to tr(R.string.stg_problem_attention_detail)
        Problem.ResultLowered -> tr(R.string.stg_problem_result) to tr(R.string.stg_problem_result_detail)
        Problem.FocusMayLeak -> tr(R.string.stg_problem_focus) to tr(R.string.stg_problem_focus_detail)
    }
}

/** Text for the network proxy row and dialog. */
object NetProxyCopy {
    /** The proxy row's value: "Direct" or the address, noting when the browser uses it too. */
    fun subtitle(value: String, mode: WebProxy.Mode?): String = when {
        value.isBlank() -> tr(R.string.stg_proxy_direct)
        mode == WebProxy.Mode.Proxied -> tr(R.string.stg_proxy_with_browser, value)
        else -> value
    }
}
