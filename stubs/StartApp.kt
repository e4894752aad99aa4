// The README's start, not a test: runs the stand-in merchant backend (MerchantBackend) on 127.0.0.1, points the app at
// it through the app's own server setting (SharedPreferences "pos", key "base"), starts MainActivity under Robolectric
// (the app's host here) and prints the texts of the first screen it shows.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.dalrivik.posnative.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        val backend = MerchantBackend().start()
        try {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("pos", Context.MODE_PRIVATE)
                .edit().putString("base", backend.url).commit()
            ActivityScenario.launch(MainActivity::class.java).use {
                ui.waitUntil(15_000) { ui.onAllNodesWithText("登 入 系 統").fetchSemanticsNodes().isNotEmpty() }
                println("backend: ${backend.url}")
                println("first screen:")
                texts(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            }
        } finally { backend.stop() }
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }
}
