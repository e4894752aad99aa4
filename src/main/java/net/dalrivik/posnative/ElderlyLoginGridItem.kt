/*
 * Draws one staff entry of a lazy login grid: the item at the index is read as a JSON object, its
 * staff_id becomes the selection id, and a tap runs ElderlyLoginSelectAction. The sel, selName,
 * pin and err states come from the caller and are shared by every entry, so selecting one entry
 * replaces the previous selection.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

internal class ElderlyLoginGridItem(
  private val items: List<Any?>,
  private val sel: MutableLongState,
  private val selName: MutableState<String>,
  private val pin: MutableState<String>,
  private val err: MutableState<String>
) {
  /**
   * The click action is remembered per id and object, so recompositions reuse it until either of
   * them changes.
   */
  @Composable
  fun Content(scope: LazyGridItemScope, index: Int) {
    // The cast is unchecked, so any entry that is not a JsonObject throws ClassCastException.
    val s = items[index] as JsonObject
    // Widened to Long to match the longValue held by sel.
    val id = int(s, "staff_id").toLong()
    // 平级名册项：名字大字（h36 / slate900 / 居中），白底卡片加 3dp slate300 边框
    Column(
      Modifier
        .fillMaxWidth()
        .height(120.dp)
        .clip(Rds.card)
        .background(C.white)
        .border(3.dp, C.slate300, Rds.card)
        .clickable(onClick = remember(id, s) { ElderlyLoginSelectAction(id, s, sel, selName, pin, err) }),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Text(text = str(s, "name"), color = C.slate900, style = ETyp.h36)
    }
  }
}
