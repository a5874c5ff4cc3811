/*
 * Holds compile-time settings: the start address whose redirect the app follows, the app and
 * package names, and the switches for each analytics SDK.
 */
package com.quarara.dis88

object Constant {
    const val APP_NAME                          = "dis88"
    const val PACKAGE_NAME                      = "com.quarara.dis88"

    const val BASE_URL                          = "https://redirect.example/app"

    const val APPSFLYER_DEV_KEY                 = ""
    const val APPSFLYER_DEBUG                   = false

    const val ENABLE_APPS_FLYER                 = false
    const val ENABLE_FIREBASE_ANALYTICS         = false
    const val ENABLE_FB_SDK                     = false
}
