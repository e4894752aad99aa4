package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

@Composable
fun AiInsightDialogContent(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    insight: MutableState<String>,
    note: MutableState<String>,
    retry: androidx.compose.runtime.MutableIntState,
) {
    // The column scrolls, so a long insight stays reachable above the note and the retry button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The branches exclude each other: loading takes precedence over an error, and an error
        // over the insight text.
        if (isLoading(loading)) {
            LoadingBox()
            Text(
                text = "正在綜合今日實時＋昨日＋近 7 日經營數據…\nAI 生成約需 10–60 秒，請稍候（結果會緩存 30 分鐘）",
                modifier = Modifier.fillMaxWidth(),
                color = C.slate400,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        } else if (errorText(error) != null) {
            // The !! relies on errorText returning the same non-null value it returned in the
            // check just above.
            Text(
                text = errorText(error)!!,
                color = C.slate500,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(30.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            // A null insight renders nothing. Each line becomes its own row, so consecutive "\n"
            // produce empty rows that still take 10dp of bottom padding.
            insightText(insight)?.split("\n")?.forEach { line ->
                Row(
                    modifier = Modifier.padding(bottom = 10.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = line,
                        color = C.slate700,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // This sits outside the branches above, so the note shows in every state, including while
        // loading.
        if (noteText(note).isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = noteText(note),
                color = C.slate400,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The retry button is always present, whether loading, failed or showing a result.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(C.blue50)
                .border(1.dp, C.blue200, RoundedCornerShape(10.dp))
                .clickable {
                    // Each tap produces a new value. Setting a state to the value it already holds
                    // does not notify readers, so a plain flag would let a second tap go unseen.
                    retry.intValue += 1
                }
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center,
        ) {
            Text("重新生成", color = C.blue700, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────

// Elements that are not plain strings fall back to their JSON text.
private fun strList(o: JsonObject?, key: String): List<String> {
    val arr = o?.get(key)
    // A null object, a missing key or a non-array value gives an empty list, never null.
    if (arr == null || !arr.isJsonArray) return emptyList()
    return arr.asJsonArray.map {
        try {
            it.asString
        } catch (e: Exception) {
            it.toString()
        }
    }
}

private fun setSalesQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesSummary(state: MutableState<JsonObject>, value: JsonObject) {
    state.value = value
}

private fun setSalesDetail(state: MutableState<JsonObject>, value: JsonObject) {
    state.value = value
}

private fun setSalesRegion(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMemoText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setInsightValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setErrorValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNoteValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
