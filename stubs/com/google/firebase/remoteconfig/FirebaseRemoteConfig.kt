// Stand-in for Firebase Remote Config: a fetch reads the properties file that the system property
// "firebase.remoteconfig" names, and fails without one.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties

class FirebaseRemoteConfigSettings(var minimumFetchIntervalInSeconds: Long = 0)

class FirebaseRemoteConfig {
    private var active = Properties()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {}

    fun fetchAndActivate(): Task<Boolean> = try {
        active = File(System.getProperty("firebase.remoteconfig")!!).reader().use { Properties().apply { load(it) } }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getLong(key: String) = active.getProperty(key)?.toLongOrNull() ?: 0L

    fun getString(key: String): String = active.getProperty(key, "")
}
