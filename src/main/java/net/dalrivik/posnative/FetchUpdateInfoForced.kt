/*
 * Same UpdateChecker.check call as fetchUpdateInfo, but passing true instead.
 */
package net.dalrivik.posnative

suspend fun fetchUpdateInfoForced(): UpdateInfo? = UpdateChecker.check(true)
