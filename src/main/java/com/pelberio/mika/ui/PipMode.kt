package com.pelberio.mika.ui

/** 画中画的状态。 */
enum class PipMode { Running, NeedsYou, Done }
