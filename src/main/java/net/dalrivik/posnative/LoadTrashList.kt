package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

// Loads today's orders with status 42 (first page of 50) and opens the trash view.
suspend fun loadTrashList(
    trashList: MutableState<List<JsonObject>>,
    showTrash: MutableState<Boolean>,
) {
    val (start, end) = todayRange()
    val d = Api.apiData("/order/getListForPageForStaff", mapOf(
        "status" to "42", "page" to 1, "rows" to 50, "start_time" to start, "end_time" to end
    ))
    // A null response or missing list gives an empty list, so the trash view still opens.
    trashList.value = d?.JsonArr("list")?.map { it.asJsonObject } ?: emptyList()
    showTrash.value = true
}
