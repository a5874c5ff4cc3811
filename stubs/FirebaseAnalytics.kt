// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics-ktx), which no registry
// here serves: just the members MainActivity calls. Each event is written to the log with its
// parameters instead of being sent.
package com.google.firebase.analytics.ktx

import android.util.Log

import com.google.firebase.ktx.Firebase

object FirebaseAnalytics

val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics

class ParametersBuilder {
    val params = mutableMapOf<String, String>()

    /**
     * This stub takes only String values; the library's builder also accepts Long, Double and
     * Bundle.
     */
    fun param(key: String, value: String) {
        params[key] = value
    }
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    Log.i("FirebaseAnalytics", "$name ${ParametersBuilder().apply(block).params}")
}
