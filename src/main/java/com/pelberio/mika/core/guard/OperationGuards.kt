/*
 * Builds a text signature for a tool call so that repeats of nearly the same action compare equal.
 * `actionSignature` drops `reason`, snaps numeric x/y to 50px cells and collapses a fully numeric
 * swipe into a direction token. It then serializes what is left through `stable()` and puts the
 * tool name in front.
 */
package com.pelberio.mika.core.guard

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

private val SWIPE_KEYS = listOf("startX", "startY", "endX", "endY")

/** 仅数值原语（排除字符串/布尔）；字符串与布尔坐标按字面。 */
private fun num(e: JsonElement?): Double? = (e as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

// 键排序后的稳定序列化，保证同一参数集合得到同一签名。
private fun JsonElement.stable(): String = when (this) {
    is JsonObject -> entries.sortedBy { it.key }.joinToString(",", "{", "}") { JsonPrimitive(it.key).toString() + ":" + it.value.stable() }
    is JsonArray -> joinToString(",", "[", "]") { it.stable() }
    else -> toString()
}

/**
 * 归一化（识卡死同一动作反复）：去掉 reason；x/y 均为数值时吸附 50px 格；swipe——
 * 四端点俱全时把 {startX,startY,endX,endY} 换成方向 H+/H-/V+/V-（|Δy|>=|Δx| 取 V，否则 H；位移为负取负号），同向偏移即同动作。
 * 纯字符串/布尔坐标不归一化（字面即名）。
 */
internal fun actionSignature(tool: String, args: JsonObject): String {
    val a = args.toMutableMap().also { it.remove("reason") }
    (num(a["x"]) to num(a["y"])).let { (x, y) ->
        if (x != null && y != null) {
            // Floor, not truncation: x=149.9 gives cell 2, and x=-10 gives cell -1 rather than 0.
            a["x"] = JsonPrimitive(floor(x / 50.0).toLong())
            a["y"] = JsonPrimitive(floor(y / 50.0).toLong())
        }
    }
    // swipe：四端点齐全（非空且数字）才归一化；任一缺失则整组保留原样。
    val sw = SWIPE_KEYS.map { num(a[it]) }
    if (sw.all { it != null }) {
        val dx = sw[2]!! - sw[0]!!
        val dy = sw[3]!! - sw[1]!!
        val axis = if (abs(dy) >= abs(dx)) "V" else "H"
        // Example: start (100,500) and end (120,200) give dx=20 and dy=-300, so the result is
        // "V-". A zero-length swipe takes the tie branch and becomes "V+".
        val sign = if ((if (axis == "V") dy else dx) < 0) "-" else "+"
        // This replaces any `swipeDirection` value already in the arguments.
        a["swipeDirection"] = JsonPrimitive(axis + sign)
        SWIPE_KEYS.forEach { a.remove(it) }
    }
    // The tool prefix keeps identical arguments sent to different tools apart.
    return "$tool|${JsonObject(a).stable()}"
}
