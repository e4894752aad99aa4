/*
 * Builds the header dropdown's menu entries and a dialog that lists low-stock items. Every entry
 * in appHeaderDropdownItems sets the caller's shared MutableState to false so the menu closes, and
 * the navigation entries then call their callback. Three entries set the kitchen code font size by
 * writing both PosCache.codeFontSp and AppState.codeFontSp, and the rows read AppState to show
 * which size is active. LowStockDialog collects AppState.lowStock as Compose state, so the open
 * dialog follows each new list.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

private fun menuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Any composable that reads this state recomposes after the write, which is how the dropdown shows
 * or hides.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectPage(onPageSelected: (Page) -> Unit, page: Page) {
    onPageSelected(page)
}

private fun runFirstAction(onFirstAction: () -> Unit) {
    onFirstAction()
}

private fun runSecondAction(onSecondAction: () -> Unit) {
    onSecondAction()
}

private fun openMenu(menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, true)
}

private fun closeMenu(menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
}

/**
 * Emits items into the caller's column, typically a DropdownMenu body; menuExpanded belongs to the
 * caller and is only cleared here, never opened.
 */
@Composable
private fun ColumnScope.appHeaderDropdownItems(
    onKitchen: () -> Unit,
    onBonusManagement: () -> Unit,
    onQuickSales: () -> Unit,
    onManageItems: () -> Unit,
    onLowStock: () -> Unit,
    menuExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(text = { Text("開發者後台") }, onClick = { setMenuExpanded(menuExpanded, false); onKitchen() })
    DropdownMenuItem(text = { Text("花名冊") }, onClick = { setMenuExpanded(menuExpanded, false); onBonusManagement() })
    // Each Triple is (size in sp, label, hint), so choosing the middle row stores 27 and marks
    // that row on the next composition.
    listOf(
        Triple(18, "標準", "現狀"),
        Triple(27, "大", "1.5 倍"),
        Triple(36, "超大", "2 倍")
    ).forEach { (sp, label, hint) ->
        val cur = AppState.codeFontSp.intValue == sp
        DropdownMenuItem(
            text = {
                // The selected size gets a check mark; the others are padded so the labels line up.
                Text(
                    (if (cur) "✓ " else "\u3000 ") + "廚房代碼字號：$label（$hint）",
                    color = if (cur) Semantic.successOnDark else Semantic.onDark,
                    style = Typ.body,
                    fontWeight = if (cur) FontWeight.Black else FontWeight.Normal
                )
            },
            onClick = {
                PosCache.codeFontSp = sp
                AppState.codeFontSp.intValue = sp
                setMenuExpanded(menuExpanded, false)
            }
        )
    }
    // Like the rows above, this entry closes the menu before running its callback.
    DropdownMenuItem(text = { Text("賣品限賣設定") }, onClick = { setMenuExpanded(menuExpanded, false); onQuickSales() })
    DropdownMenuItem(text = { Text("賣品管理") }, onClick = { setMenuExpanded(menuExpanded, false); onManageItems() })
    DropdownMenuItem(text = { Text("低庫存查询") }, onClick = { setMenuExpanded(menuExpanded, false); onLowStock() })
}

/**
 * Dismissing the dialog only calls onClose, so the caller must stop composing it for it to
 * disappear.
 */
@Composable
fun LowStockDialog(onClose: () -> Unit) {
    // The list comes from Root's low-stock poll; the content is the version that reads LowItem.
    Dialog(onDismissRequest = onClose) { lowStockDialogContent(onClose, AppState.lowStock.collectAsState()) }
}
