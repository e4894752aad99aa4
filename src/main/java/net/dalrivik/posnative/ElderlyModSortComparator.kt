/*
 * Orders pairs by the integer sort field of their JSON object, ascending; the first element is
 * ignored.
 */
package net.dalrivik.posnative

import com.google.gson.JsonObject

class ElderlyModSortComparator<T> : Comparator<Pair<T, JsonObject>> {
  override fun compare(a: Pair<T, JsonObject>, b: Pair<T, JsonObject>): Int =
    compareValues(int(a.second, "sort"), int(b.second, "sort"))
}
