/*
 * Holds one category id and the shared activeCat state; invoking it overwrites any previous
 * selection.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

// 分类标签 click：切换当前分类（设 activeCat → 菜单网格刷新 + 高亮跟随）
internal class ElderlyCategoryClick(
  private val id: String,
  private val activeCat: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    activeCat.value = id
  }
}
