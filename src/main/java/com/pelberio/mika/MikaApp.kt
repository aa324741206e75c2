package com.pelberio.mika

import android.app.Application

/**
 * The application and composition root: it creates the stores and services once and exposes
 * them to the screens, services and tasks that read them through `applicationContext`.
 *
 * Each field is created on first use, so the order in which they are read does not matter.
 */
class MikaApp : Application() {
    // Fields, one line each: `val name by lazy { Type(this) }`.
}
