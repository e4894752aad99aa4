package net.dalrivik.posnative

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

import com.google.gson.JsonObject

import kotlinx.coroutines.flow.MutableStateFlow

object AppState {
    var staffName  = ""
    var brand      = ""
    // Badge header Dine-In / Take-Away / Pending.
    val hdrDine    = MutableStateFlow("")
    val hdrTake    = MutableStateFlow("")
    val hdrPending = MutableStateFlow(0)

    // Seed id order untuk sesi keranjang POS.
    var orderIdSeed = 0L

    // ── Keranjang ─────────────────────────────────────────────────────────────────
    val cart        = mutableStateListOf<CartLine>()
    // Default Dine-In. Kalau pos_default_service_type=2 (Take awal),
    // diterapkan SEKALI via applyPosServiceDefault — tidak menimpa pilihan user.
    var posServiceType = "dine"   // "dine" | "take"
    var posServiceDefaultApplied = false

    var store: JsonObject? = null

    /**
     * Applies the stored default at most once. A null store returns without setting the flag, so a
     * later call with a store still applies it. Only 2 gives "take"; a missing or other value
     * gives "dine".
     */
    fun applyPosServiceDefault(store: JsonObject?) {
        if (posServiceDefaultApplied || store == null) return
        // A value that is not a number makes asInt throw, and it is then treated as missing.
        val d = try { store["pos_default_service_type"]?.asInt } catch (e: Exception) { null }
        posServiceType = if (d == 2) "take" else "dine"
        posServiceDefaultApplied = true
    }
    val discAmt   = mutableStateOf(0.0)
    val discReason = mutableStateOf("")
    val codeFontSp = mutableIntStateOf(18)

    val scanPayload = MutableStateFlow("")       // hasil QR scan
    val menuSyncTick = MutableStateFlow(0)
    val lowStock    = MutableStateFlow<List<LowItem>>(emptyList())

}
