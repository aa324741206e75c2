/*
 * Names the fifteen settings screens as a fixed set of enum constants.
 */
package com.pelberio.mika.ui

/**
 * Declaration order sets each ordinal, so reordering constants changes those values.
 */
enum class SettingsPage {
    Home,
    Advanced,
    AppAccess,
    PhoneOps,
    DuringWork,
    Capsule,
    Language,
    Notifications,
    Sandbox,
    Recovery,
    SelfCheck,
    ComputerAccess,
    McpServers,
    Developer,
    RunStats,
}
