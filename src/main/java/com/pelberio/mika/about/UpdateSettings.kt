package com.pelberio.mika.about

import android.content.Context
import android.os.Build
import com.pelberio.mika.R
import java.io.File

/**
 * The update checker the app uses: its state file under filesDir, the running version from the
 * package, and the release API from the `release_api` preference (falling back to the
 * `release_api_url` resource), so a test or a private build can point it elsewhere.
 */
fun updateChecker(context: Context): UpdateChecker {
    val app = context.applicationContext
    val version = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "0"
    val api = app.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
        .getString(KEY_RELEASE_API, null) ?: app.getString(R.string.release_api_url)
    return UpdateChecker(
        file = File(app.filesDir, "update-state.json"),
        currentVersion = version,
        releaseApi = api,
        deviceAbis = Build.SUPPORTED_ABIS.toList(),
    ).also { it.autoCheckInBackground() }
}

/** Preferences file of the update check. */
const val UPDATE_PREFS = "updates"

/** Preference key holding the release API URL. */
const val KEY_RELEASE_API = "release_api"
