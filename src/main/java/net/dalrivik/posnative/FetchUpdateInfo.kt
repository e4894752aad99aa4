/*
 * Returns UpdateChecker.check's result when passed false, which may be null.
 */
package net.dalrivik.posnative

suspend fun fetchUpdateInfo(): UpdateInfo? = UpdateChecker.check(false)
