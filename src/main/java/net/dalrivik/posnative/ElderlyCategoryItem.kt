/*
 * Renders one category chip for a lazy list row. It reads the JsonObject at index i to get a
 * category id and a name, and marks the chip active when the shared activeCat state equals that
 * id. The click handler is built from the same id and the same state.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

class ElderlyCategoryItem(

    private val items:

        List<Any>,

    private val activeCat:

        MutableState<String?>

) {

    @Composable
    operator fun invoke(

        scope:

            LazyItemScope,

        i:

            Int

    ) {


        // Every element of items must be a JsonObject, since any other element makes this cast
        // throw.
        val item =

            items[i]
                    as JsonObject


        val menuCategoryId =

            str(
                item,
                "menu_category_id"
            )


        // Falls back to the numeric id when the string id is empty
        val id =

            if (
                menuCategoryId
                    .isNotEmpty()
            ) {

                menuCategoryId


            } else {

                int(

                    item,

                    "menu_category_id"

                ).toString()

            }


        val name =

            str(
                item,
                "name"
            )


        // When activeCat is null it matches no id, so no chip shows as active.
        val isActive =

            activeCat.value == id


        // Keyed on id, so the handler is kept across recompositions and is rebuilt only when the
        // id changes.
        val clickAction =

            remember(id) {

                ElderlyCategoryClick(

                    id,

                    activeCat

                )

            }


        ECatChip(

            label =

                name,

            active =

                isActive,

            onClick =

                clickAction

        )

    }

}
