package com.pelberio.mika.core.risk

/** Actions that spend the user's money and cannot be undone; their wire names are the names. */
@Suppress("EnumEntryName")
enum class IrrevAction { order, pay }
