// Stand-in for the Firebase Remote Config client, whose backend can't be had here: only the members
// this app calls. Defaults come from the app's defaults XML; fetchAndActivate reads a JSON object of
// key -> value from the URL in the system property "remoteconfig.url" (a file: or http: URL on this
// machine) and fails, as a fetch without network does, when that is unset or can't be read.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.content.Context
import androidx.annotation.XmlRes
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.net.URL

fun interface FirebaseRemoteConfigValue {
    fun asString(): String
}

class FirebaseRemoteConfig private constructor(private val context: Context) {

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        /** One client per running application, as FirebaseApp keeps one per app. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val application = ActivityThread.currentApplication()
            return instance?.takeIf { it.context === application }
                ?: FirebaseRemoteConfig(application).also { instance = it }
        }
    }

    private val defaults = HashMap<String, String>()
    private var activated = emptyMap<String, String>()

    /** Reads a defaultsMap of entry elements, each with a key and a value. */
    fun setDefaultsAsync(@XmlRes resourceId: Int): Task<Void> {
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text }
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = try {
        val url = System.getProperty("remoteconfig.url") ?: throw IllegalStateException("remoteconfig.url is not set")
        val json = JSONObject(URL(url).readText())
        activated = json.keys().asSequence().associateWith { json.getString(it) }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue {
        val value = activated[key] ?: defaults[key] ?: ""
        return FirebaseRemoteConfigValue { value }
    }
}
