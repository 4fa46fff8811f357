package com.ralriren.app.ui.growth

/** items 的默认 contentType：任何条目都返回 null. */
object TasksItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
