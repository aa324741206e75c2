package com.pelberio.mika.ui

/**
 * Every screen MikaRoot can show. An enum, so [NavStack.saver] can keep the stack as route names
 * and a restored name maps back through [Route.entries].
 */
enum class Route {
    Chat,
    Welcome,
    ModelSetup,
    PhoneSetup,
    Settings,
    Models,
    Usage,
    SpeechModel,
    About,
    License,
    Browser,
    Memory,
    Run,
    Source,
    Plans,
    Screens,
}
