package net.dalrivik.posnative

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class PersistCookieJar : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            for (c in cookies) {
                // Replaces any cookie with the same name, domain and path, so a resent cookie
                // never duplicates in memory.
                mem.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
                mem.add(c)
                // 只持久化 token；其他 cookie 只放記憶體
                if (c.name == "token") {
                    // Key is c_ plus the domain without its leading dot. Path is forced to /, and
                    // no expiry is written, so a restored token parses without Expires. A token
                    // sent already expired (the server deleting it) removes the stored one.
                    val key = "c_" + c.domain.removePrefix(".")
                    if (c.expiresAt < System.currentTimeMillis()) prefs?.edit()?.remove(key)?.apply()
                    else prefs?.edit()?.putString(key, c.name + "=" + c.value + "; Domain=" + c.domain + "; Path=/")?.apply()
                }
            }
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Expired cookies are pruned on every request before matching.
            val now = System.currentTimeMillis(); mem.removeAll { it.expiresAt < now }
            return mem.filter { it.matches(url) }
        }
        companion object {
            private var prefs: SharedPreferences? = null
            private val mem = CopyOnWriteArrayList<Cookie>()
            fun bind(ctx: Context) {
                if (prefs == null) prefs = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)
                prefs!!.all.forEach { (k, v) -> if (k.startsWith("c_") && v is String) { val host = k.substring(2); Cookie.parse(("https://$host/").toHttpUrl(), v)?.let { c -> if (mem.none { it.name == c.name && it.domain == c.domain && it.path == c.path }) mem.add(c) } } }
            }
            fun clear() { mem.clear(); prefs?.edit()?.clear()?.apply() }
            /**
             * Any stored c_ entry counts, even with no token in memory.
             */
            fun hasToken(): Boolean = mem.any { it.name == "token" } || (prefs?.all?.keys?.any { it.startsWith("c_") } == true)
        }
    }
