/*
 * Draws the top bar of the point-of-sale screen: a row of page tabs, then the store name with
 * dine-in and pickup figures, a seat button, a low-stock badge and a staff button that opens a
 * dropdown menu. Counts and lists come from AppState flows, which are collected as Compose state
 * so the bar redraws when they change. Every action is passed back through the callbacks given by
 * the caller. The header keeps only one piece of its own state, whether the menu is open, and the
 * menu items reset it before running their action.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders the header row with a one-pixel-style divider box under it. Navigation, seat, low-stock,
 * sync, about, update and logout actions are all hoisted to the caller, so this function changes
 * nothing beyond its own menu flag.
 */
@Composable
fun AppHeader(
    page: Page,
    onNav: (Page) -> Unit,
    onLogout: () -> Unit,
    onSeat: () -> Unit,
    onLowStock: () -> Unit,
    onSyncMenu: () -> Unit,
    onAbout: () -> Unit,
    onCheckUpdate: () -> Unit,
) {
    // Each collectAsState subscribes for as long as the header is composed. A new value from any
    // of these four flows recomposes the bar.
    val dine by AppState.hdrDine.collectAsState()
    val take by AppState.hdrTake.collectAsState()
    val pending by AppState.hdrPending.collectAsState()
    val lowStock by AppState.lowStock.collectAsState()
    // The menu flag is remembered, so it survives recomposition. It resets to closed whenever the
    // header leaves the composition.
    var menuOpen by remember { mutableStateOf(false) }

    Row(
        Modifier
            .fillMaxWidth()
            .background(Semantic.darkSurface)
            .border(Dim.borderWidthThin, Semantic.darkBorder)
            .padding(horizontal = Sp.md, vertical = Sp.xs + 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One tab is drawn for each Page entry, in declaration order. The selected tab is the one
        // equal to the page argument, and tapping any tab reports it through onNav, including a
        // tab that is already selected.
        Page.entries.forEach { p ->
            val selected = p == page
            Row(
                Modifier
                    .padding(end = Sp.xs + 2.dp)
                    .clip(Rds.button)
                    .background(if (selected) Semantic.primaryDark else Color.Transparent)
                    .border(Dim.borderWidth, if (selected) Semantic.primaryBorder else Semantic.darkBorder, Rds.button)
                    .clickable { onNav(p) }
                    .padding(horizontal = Sp.lg, vertical = Sp.xs + 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label colour checks in order. A selected tab is always onDark, an unselected
                // PRODUCT tab gets the warning colour, and every other tab is secondary. For
                // example, when page is ORDERS, PRODUCT shows in the warning colour and ORDERS in
                // onDark.
                Text(p.label, style = Typ.nav,
                    color = if (selected) Semantic.onDark
                            else if (p == Page.PRODUCT) Semantic.warningOnDark
                            else Semantic.onDarkSecondary)
                // 待确认 Badge（仅 ORDERS Tab）
                if (p == Page.ORDERS && pending > 0) {
                    // The badge is built only for the ORDERS tab and only when pending is above
                    // zero. A count of 0 hides it completely rather than showing "0".
                    Spacer(Modifier.width(Sp.xs))
                    Box(Modifier
                        .clip(Rds.dot)
                        .background(Semantic.danger)
                        .padding(horizontal = 6.dp, vertical = 1.dp)) {
                        Text(pending.toString(),
                            style = Typ.tiny, color = Semantic.onDark)
                    }
                }
            }
        }
        // A weighted spacer takes all the width the tabs leave over. This pushes the store panel
        // and the buttons against the right edge.
        Spacer(Modifier.weight(1f))

        // 店名 + 堂食 | 自取
        Row(
            Modifier
                .padding(end = Sp.sm)
                .clip(Rds.button)
                .background(Semantic.darkSurfaceAlt)
                .border(Dim.borderWidthThin, Semantic.darkBorder, Rds.button)
                .padding(horizontal = Sp.sm + 2.dp, vertical = Sp.xs + 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The store name is limited to one line of at most 200 dp and is cut with an ellipsis.
            // Without this limit, a long name would squeeze the other items in the row.
            Text(str(AppState.store, "name", "—"), style = Typ.body, color = C.slate200, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 200.dp))
            Spacer(Modifier.width(Sp.sm))
            Text("堂食 ", style = Typ.caption, color = Semantic.onDarkSecondary)
            // The dine and take values are shown exactly as the flows give them, with no
            // formatting applied here.
            Text(dine, style = Typ.body, color = Semantic.successOnDark)
            Spacer(Modifier.width(Sp.sm))
            Text("自取 ", style = Typ.caption, color = Semantic.onDarkSecondary)
            Text(take, style = Typ.body, color = Semantic.warningOnDark)
        }

        // 桌位按钮
        Box(
            Modifier
                .padding(start = Sp.md)
                .clip(Rds.button)
                .background(Semantic.darkSurfaceAlt)
                .border(Dim.borderWidthThin, Semantic.successDark, Rds.button)
                .padding(horizontal = Sp.sm + 2.dp, vertical = Sp.xs + 2.dp)
                .clickable { onSeat() },
        ) {
            // In this Box, clickable comes after the inner padding, so only the area inside that
            // padding responds to taps. The tabs and the staff button apply clickable before
            // padding, so their padding is tappable too.
            Text("桌位", style = Typ.body, color = Semantic.successOnDark)
        }

        // 缺料 Badge
        if (lowStock.isNotEmpty()) {
            // The low-stock button appears only when the list is non-empty. Its red count is the
            // size of the list, so a list of three items shows 3.
            Box(
                Modifier
                    .padding(start = Sp.md)
                    .clip(Rds.button)
                    .background(Semantic.darkSurfaceAlt)
                    .border(Dim.borderWidthThin, Semantic.dangerDark, Rds.button)
                    .padding(horizontal = Sp.sm + 2.dp, vertical = Sp.xs + 2.dp)
                    .clickable { onLowStock() },
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("缺料", style = Typ.body, color = Semantic.dangerOnDark)
                    Spacer(Modifier.width(Sp.xs))
                    Box(Modifier
                        .clip(Rds.dot)
                        .background(Semantic.danger)
                        .padding(horizontal = 6.dp, vertical = 1.dp)) {
                        Text(lowStock.size.toString(),
                            style = Typ.tiny, color = Semantic.onDark)
                    }
                }
            }
        }

        // 头像 + 下拉菜单
        Box(Modifier.padding(start = Sp.md)) {
            // The enclosing Box anchors the DropdownMenu beneath this button. Tapping the button
            // toggles the flag, so a second tap closes an open menu.
            Row(
                Modifier
                    .clip(Rds.button)
                    .background(Semantic.darkSurfaceAlt)
                    .border(Dim.borderWidthThin, Semantic.darkBorder, Rds.button)
                    .padding(horizontal = Sp.sm + 2.dp, vertical = Sp.xs + 2.dp)
                    .clickable { menuOpen = !menuOpen },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(Rds.dot)
                        .background(Semantic.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the first character of the staff name. An empty name gives
                    // an empty circle here, while the label next to it falls back to "—".
                    Text(AppState.staffName.take(1), style = Typ.tiny, color = Semantic.onDark)
                }
                Spacer(Modifier.width(Sp.xs))
                Text(AppState.staffName.ifEmpty { "—" }, style = Typ.body, color = Semantic.onDark, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 80.dp))
            }

            // Expansion is bound directly to menuOpen. Tapping outside the menu or pressing back
            // sets the flag to false.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                modifier = Modifier.width(200.dp),
                containerColor = Semantic.darkSurfaceAlt,
            ) {
                // Both close lambdas passed here do the same thing and clear menuOpen, so every
                // item closes the menu before its action runs.
                appHeaderMenuItems(onSeat, onSyncMenu, onAbout, onCheckUpdate, onLogout, { menuOpen = false }, { menuOpen = false })
            }
        }
    }
    // 底部分隔线
    Box(Modifier.fillMaxWidth().height(Dim.borderWidthThin).background(Semantic.darkBorder))
}

/** 員工下拉選單：桌位、同步菜單、關於、檢查更新、登出；每項先關閉選單。 */
@Composable
fun ColumnScope.appHeaderMenuItems(
    onSeat: () -> Unit,
    onSyncMenu: () -> Unit,
    onAbout: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    close: () -> Unit,
    closeBeforeLogout: () -> Unit,
) {
    // Each item calls close first and then its own action. This way the menu is already marked
    // closed even if the action opens a dialog or changes the page.
    DropdownMenuItem(text = { Text("桌位管理", style = Typ.body, color = Semantic.onDark) }, onClick = { close(); onSeat() })
    DropdownMenuItem(text = { Text("同步菜單", style = Typ.body, color = Semantic.onDark) }, onClick = { close(); onSyncMenu() })
    DropdownMenuItem(text = { Text("關於", style = Typ.body, color = Semantic.onDark) }, onClick = { close(); onAbout() })
    DropdownMenuItem(text = { Text("檢查更新", style = Typ.body, color = Semantic.onDark) }, onClick = { close(); onCheckUpdate() })
    // Logout calls the separate closeBeforeLogout lambda before onLogout and is coloured as a
    // danger action. In this header that lambda only clears the menu flag.
    DropdownMenuItem(text = { Text("登出", style = Typ.body, color = Semantic.dangerOnDark) }, onClick = { closeBeforeLogout(); onLogout() })
}
