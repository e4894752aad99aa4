/*
 * Builds the option picker for one menu item from its JSON. Attribute groups and combo groups are
 * read from the item and each group is drawn as a row of chips. A picked option that has its own
 * attrs opens a nested level beneath its group. Selections live in two state maps keyed by group
 * id; each value is a list of OptVal whose subAttrs map holds the next level's choices, so the
 * tree of maps mirrors the tree of groups. Every change recomposes the dialog and recomputes the
 * unit price, and the add button walks the same tree with missingGroup before it hands copies to
 * onAdd.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// ── 選項視窗：多級屬性（attrs，選中後顯示其下一級）+ 套餐（combos，max 上限）；標準與大字模式共用 ──

/** o 的 key 陣列中的物件，按 sort 排序。 */
private fun sortedObjs(o: JsonObject, key: String): List<JsonObject> =
    o.JsonArr(key).filter { it.isJsonObject }.map { it.asJsonObject to it.asJsonObject }
        .sortedWith(ElderlyModSortComparator()).map { it.second }

/** 第一個未選的必選組名（連同已選項的下一級）；全部已選回 null。 */
private fun missingGroup(groups: List<JsonObject>, sel: Map<Long, List<OptVal>>, idKey: String): String? {
    // Groups are checked in order, depth first. A required group with nothing picked is reported
    // before any of its picked options' sub-levels, and the first gap found ends the search. For
    // example, if optional group A has option X picked and X has a required attr group B left
    // empty, the result is B's name.
    for (g in groups) {
        val picked = sel[int(g, idKey).toLong()].orEmpty()
        if (int(g, "required") == 1 && picked.isEmpty()) return str(g, "name")
        for (p in picked) {
            // The option's definition is found again by id so its own attrs can be reached. A
            // picked id with no match in the list is skipped rather than reported.
            val o = sortedObjs(g, "list").firstOrNull { int(it, "id").toLong() == p.id } ?: continue
            // Nested levels are always attribute groups keyed by attr_id, even beneath a combo
            // option.
            missingGroup(sortedObjs(o, "attrs"), p.subAttrs, "attr_id")?.let { return it }
        }
    }
    return null
}

@Composable
fun ModMenuDialog(m: JsonObject, serviceType: State<String>, large: Boolean, onDismiss: () -> Unit,
                  onAdd: (attrs: Map<Long, List<OptVal>>, combos: Map<Long, List<OptVal>>) -> Unit) {
    // Keyed on m, so opening a different item starts with empty selections. Both maps are snapshot
    // state, so writes from the chips recompose both the chips and the price line.
    val attrs = remember(m) { mutableStateMapOf<Long, List<OptVal>>() }
    val combos = remember(m) { mutableStateMapOf<Long, List<OptVal>>() }
    val attrGroups = sortedObjs(m, "attrs")
    val comboGroups = sortedObjs(m, "combos")
    // 單價：基本價 + 已選屬性（各級）+ 套餐加價
    val unit = linePrice(serviceType, CartLine(m, 1, attrs, combos))
    // The large mode widens the sheet to 90% of the width, against 60% otherwise.
    ModalShell(
        onDismiss = onDismiss, modifier = Modifier.fillMaxWidth(if (large) 0.9f else 0.6f),
        title = str(m, "name"), subtitle = "選擇規格",
        footer = {
            Row(Modifier.fillMaxWidth().padding(Sp.md), verticalAlignment = Alignment.CenterVertically) {
                Text("單價 $" + money(unit), color = C.red600, style = if (large) ETyp.h30 else Typ.headline)
                Spacer(Modifier.weight(1f))
                AppButton("加入", {
                    // Attribute groups are checked before combo groups, so a missing attribute is
                    // reported first.
                    val miss = missingGroup(attrGroups, attrs, "attr_id") ?: missingGroup(comboGroups, combos, "combo_id")
                    // toMap copies only the top level. The OptVal lists and their subAttrs maps
                    // are the same objects the dialog keeps editing.
                    if (miss != null) ToastBus.show("請選擇「$miss」", "warn") else onAdd(attrs.toMap(), combos.toMap())
                }, Modifier.width(if (large) 200.dp else 140.dp), ButtonVariant.Success)
            }
        },
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Sp.lg)) {
            // Both sections share ModGroups. Only the id key differs, and it also decides how the
            // selection limit is read.
            ModGroups(attrGroups, attrs, "attr_id", large)
            ModGroups(comboGroups, combos, "combo_id", large)
        }
    }
}

/** 一級的選項組；已選項若有下一級屬性，縮排顯示在組下面。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ModGroups(groups: List<JsonObject>, sel: MutableMap<Long, List<OptVal>>, idKey: String, large: Boolean) {
    groups.forEach { g ->
        val gid = int(g, idKey).toLong()
        val picked = sel[gid].orEmpty()
        val opts = sortedObjs(g, "list")
        // 可選數：套餐按 max（0 不限）；屬性單選 1、多選不限
        val max = if (idKey == "combo_id") int(g, "max") else if (int(g, "multi") == 1) 0 else 1
        Row(Modifier.padding(top = Sp.sm, bottom = Sp.sm), verticalAlignment = Alignment.CenterVertically) {
            Text(str(g, "name"), color = C.slate900, style = if (large) ETyp.h30 else Typ.section)
            Spacer(Modifier.width(Sp.sm))
            Text((if (int(g, "required") == 1) "必選 · " else "可選 · ") + (if (max == 0) "可多選" else "最多選 $max 項"),
                color = C.slate500, style = if (large) ETyp.h20med else Typ.caption)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Sp.sm), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
            opts.forEach { o ->
                val id = int(o, "id").toLong()
                val on = picked.any { it.id == id }
                OptChip(str(o, "name"), num(o, "price"), on, large) {
                    // The order of the cases matters. Tapping an already picked chip always
                    // removes it, even at the limit. In a single-select group a new tap replaces
                    // the list. At the limit the tap is refused with a toast and the list is kept.
                    // Otherwise the option is appended. Example with max 2 and picks [A, B]:
                    // tapping C warns, and tapping A leaves [B].
                    sel[gid] = when {
                        on -> picked.filter { it.id != id }
                        // Each new OptVal gets its own empty state map for sub-level choices, so
                        // deselecting and reselecting an option drops whatever was chosen beneath
                        // it.
                        max == 1 -> listOf(OptVal(id, str(o, "name"), num(o, "price"), mutableStateMapOf()))
                        max > 0 && picked.size >= max -> { ToastBus.show("「${str(g, "name")}」最多選 $max 項", "warn"); picked }
                        else -> picked + OptVal(id, str(o, "name"), num(o, "price"), mutableStateMapOf())
                    }
                }
            }
        }
        // Nested levels are drawn per picked option, in pick order, and only when that option
        // defines attrs.
        picked.forEach { p ->
            val sub = opts.firstOrNull { int(it, "id").toLong() == p.id }?.let { sortedObjs(it, "attrs") }.orEmpty()
            // 下一級的選擇存在該選項自己的 subAttrs（建立時為 mutableStateMapOf）
            @Suppress("UNCHECKED_CAST") val subSel = p.subAttrs as MutableMap<Long, List<OptVal>>
            if (sub.isNotEmpty()) Column(Modifier.padding(start = Sp.x2)) { ModGroups(sub, subSel, "attr_id", large) }
        }
        Spacer(Modifier.height(Sp.sm))
    }
}

@Composable
private fun OptChip(name: String, price: Double, selected: Boolean, large: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.height(if (large) 64.dp else Dim.chipHeight).clip(Rds.button)
            .background(if (selected) Semantic.primaryLight else Semantic.neutralSurface)
            .border(Dim.borderWidth, if (selected) Semantic.primaryBorderLight else Semantic.neutralBorderDark, Rds.button)
            .clickable { onClick() }.padding(horizontal = Sp.lg),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = if (selected) C.blue700 else Semantic.neutralText, style = if (large) ETyp.h20 else Typ.title)
            // A zero or negative price shows no surcharge.
            if (price > 0) Text(" +$" + money(price), color = C.amber600, style = if (large) ETyp.h20med else Typ.caption)
        }
    }
}
