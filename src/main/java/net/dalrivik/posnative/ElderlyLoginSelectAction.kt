/*
 * Tap action for one staff entry: it writes the staff id, and the name read from the JSON, into
 * the shared state.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// 平级名册项点击：选中该员工（高亮 + 清空已输 PIN + 清错误）
internal class ElderlyLoginSelectAction(
  private val id: Long,
  private val s: JsonObject,
  private val sel: MutableLongState,
  private val selName: MutableState<String>,
  private val pin: MutableState<String>,
  private val err: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    sel.longValue = id
    selName.value = str(s, "name")
    // Resetting pin means digits typed for the previously selected staff member are not carried
    // over.
    pin.value = ""
    err.value = ""
  }
}
