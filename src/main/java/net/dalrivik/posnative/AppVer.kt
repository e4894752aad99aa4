package net.dalrivik.posnative

/** Versi app APK native. */
object AppVer {
    /**
     * Keep CODE in step with NAME: 30 pairs with "0.30-native".
     */
    const val CODE = 30
    const val NAME = "0.30-native"
}
