/*
 * Two guard severity levels, each paired with a fixed lowercase string.
 */
package com.pelberio.mika.core.guard

enum class Severity(val wire: String) { Warn("warn"), Stop("stop") }
