package net.dalrivik.posnative

/** 多級屬性選項；subAttrs 為下一級屬性分組，支援屬性下還有屬性 */
class OptVal(
    val id: Long,
    val name: String,
    val price: Double,
    val subAttrs: Map<Long, List<OptVal>> = LinkedHashMap(),
    val qty: Int = 1
)
