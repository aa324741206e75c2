package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.tool.ToolContext

/** How a wait for an app held by another run ended. */
enum class AppWait { Free, TimedOut, WouldDeadlock }

/** One element on screen; [name] is its visible text or description. */
data class ScreenElement(val name: String)

/** What was on screen: the foreground app and its named elements. */
data class ScreenSnapshot(val packageName: String, val elements: List<ScreenElement>)

/** A screen the run works on: [id] names it to the model, [targetNote] says what a target on it is. */
data class Surface(val id: String, val targetNote: String)

/** The screens a run works on now. */
class Focus(val surfaces: List<Surface>)

/** Reads the screen as it is now. */
class UiSession(private val read: () -> ScreenSnapshot?) {
    /** The current screen, or null when it cannot be read. */
    fun peek(): ScreenSnapshot? = read()
}

/** What a run knows about the screens: the live [session], its [focus] and the [last] snapshot taken. */
class UiContext(
    val session: UiSession = UiSession { null },
    val focus: Focus = Focus(listOf(Surface("phone", "the app's name as shown on screen"))),
) {
    @Volatile var last: ScreenSnapshot? = null
}

val ToolContext.session: UiSession get() = ui.session
val ToolContext.focus: Focus get() = ui.focus
val ToolContext.lastSnapshot: ScreenSnapshot? get() = ui.last

/**
 * The package a confirmation is about: the app on screen when [app] names it (by package or by the
 * surface id), otherwise [app] as given.
 */
fun confirmTarget(ctx: ToolContext, app: String): String {
    val snapshot = ctx.session.peek()?.also { ctx.ui.last = it } ?: ctx.lastSnapshot
    val onScreen = snapshot?.packageName ?: return app
    return if (app == onScreen || ctx.focus.surfaces.any { it.id == app }) onScreen else app
}

/**
 * The screen as a uiautomator window dump read through [exec] (a shell with adb rights): the
 * top node's package and every node's text or description. Null when the dump fails.
 */
fun readScreen(exec: (String) -> String): ScreenSnapshot? = runCatching {
    val xml = exec("uiautomator dump /dev/tty")
    val nodes = Regex("<node [^>]*>").findAll(xml).map { it.value }.toList()
    fun attr(node: String, name: String) =
        Regex(" $name=\"([^\"]*)\"").find(node)?.groupValues?.get(1)?.unescape().orEmpty()
    val pkg = nodes.firstOrNull()?.let { attr(it, "package") }?.takeIf { it.isNotEmpty() } ?: return null
    ScreenSnapshot(pkg, nodes.flatMap { listOf(attr(it, "text"), attr(it, "content-desc")) }.filter { it.isNotBlank() }.map(::ScreenElement))
}.getOrNull()

private fun String.unescape() =
    replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
