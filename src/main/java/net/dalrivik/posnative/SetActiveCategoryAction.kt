/*
 * Selects a category: invoking it sets activeCat to the id given at construction.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

internal class SetActiveCategoryAction(
    private val id: String,
    private val activeCat: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        activeCat.value = id
    }
}
