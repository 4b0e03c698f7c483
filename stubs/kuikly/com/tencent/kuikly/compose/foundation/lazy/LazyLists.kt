// Stands in for the Kuikly framework: lazy lists, here a scrolling LinearLayout that composes every item.
package com.tencent.kuikly.compose.foundation.lazy

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.BoxLayout
import com.tencent.kuikly.compose.LinearBox
import com.tencent.kuikly.compose.Node
import com.tencent.kuikly.compose.foundation.layout.Arranged
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.PaddingValues
import com.tencent.kuikly.compose.foundation.layout.fillMaxHeight
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.gravity
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * Every item here is composed at once, in order, into a LinearLayout inside a ScrollView or
 * HorizontalScrollView, whereas Kuikly's lazy lists, like Compose's, compose only the items near
 * the visible area.
 */
interface LazyItemScope

private object LazyItemScopeInstance : LazyItemScope

/**
 * The contentType arguments are dropped in this stub, while Compose uses them to reuse an item's
 * composition for other items of the same type.
 */
interface LazyListScope {
    fun item(key: Any? = null, contentType: Any? = null, content: @Composable LazyItemScope.() -> Unit)

    fun items(
        count: Int,
        key: ((index: Int) -> Any)? = null,
        contentType: (index: Int) -> Any? = { null },
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit,
    )
}

fun <T> LazyListScope.items(
    items: List<T>,
    key: ((item: T) -> Any)? = null,
    contentType: (item: T) -> Any? = { null },
    itemContent: @Composable LazyItemScope.(item: T) -> Unit,
) = items(items.size, key?.let { { index: Int -> it(items[index]) } }) { index -> itemContent(items[index]) }

fun <T> LazyListScope.itemsIndexed(
    items: List<T>,
    key: ((index: Int, item: T) -> Any)? = null,
    contentType: (index: Int, item: T) -> Any? = { _, _ -> null },
    itemContent: @Composable LazyItemScope.(index: Int, item: T) -> Unit,
) = items(items.size, key?.let { { index: Int -> it(index, items[index]) } }) { index -> itemContent(index, items[index]) }

private class LazyItem(val key: Any?, val content: @Composable LazyItemScope.() -> Unit)

private class LazyListScopeImpl : LazyListScope {
    val items = mutableListOf<LazyItem>()

    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        items += LazyItem(key, content)
    }

    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        contentType: (index: Int) -> Any?,
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit,
    ) {
        repeat(count) { index -> items += LazyItem(key?.invoke(index)) { itemContent(index) } }
    }
}

/** Scroll position of a lazy list: [scrollToItem] scrolls its view once laid out. */
class LazyListState(
    private var firstVisibleItemIndex: Int = 0,
    private var firstVisibleItemScrollOffset: Int = 0,
) {
    private var view: ViewGroup? = null

    /**
     * The index and offset are private here and are not updated as the user scrolls, whereas
     * Compose's LazyListState exposes firstVisibleItemIndex and firstVisibleItemScrollOffset and
     * keeps them current.
     */
    suspend fun scrollToItem(index: Int, scrollOffset: Int = 0) {
        firstVisibleItemIndex = index
        firstVisibleItemScrollOffset = scrollOffset
        scroll()
    }

    internal fun attach(view: ViewGroup) {
        this.view = view
        if (firstVisibleItemIndex != 0 || firstVisibleItemScrollOffset != 0) scroll()
    }

    private fun scroll() {
        val view = view ?: return
        if (view.isLaidOut && !view.isLayoutRequested) {
            scrollNow(view)
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                scrollNow(view)
            }
        })
    }

    private fun scrollNow(view: ViewGroup) {
        val items = view.getChildAt(0) as? ViewGroup ?: return
        val item = items.getChildAt(firstVisibleItemIndex) ?: return
        if (view is HorizontalScrollView) view.scrollTo(item.left + firstVisibleItemScrollOffset, 0)
        else view.scrollTo(0, item.top + firstVisibleItemScrollOffset)
    }
}

@Composable
fun rememberLazyListState(
    initialFirstVisibleItemIndex: Int = 0,
    initialFirstVisibleItemScrollOffset: Int = 0,
): LazyListState = remember { LazyListState(initialFirstVisibleItemIndex, initialFirstVisibleItemScrollOffset) }

@Composable
fun LazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: LazyListScope.() -> Unit,
) {
    val items = LazyListScopeImpl().apply(content).items
    Node({ ScrollView(it) }, modifier, update = { set(state) { it.attach(this) } }) {
        Node(
            { LinearBox(it, vertical = true) },
            Modifier.fillMaxWidth().padding(contentPadding.start, contentPadding.top, contentPadding.end, contentPadding.bottom),
            update = { host ->
                set(verticalArrangement) { (it as Arranged).let { a -> arrange(a, host.px(a.space)) } }
                set(horizontalAlignment) { align(it.gravity) }
            },
        ) { LazyItems(items, Modifier.fillMaxWidth(), horizontalAlignment.gravity) }
    }
}

@Composable
fun LazyRow(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: LazyListScope.() -> Unit,
) {
    val items = LazyListScopeImpl().apply(content).items
    Node({ HorizontalScrollView(it) }, modifier, update = { set(state) { it.attach(this) } }) {
        Node(
            { LinearBox(it, vertical = false) },
            Modifier.fillMaxHeight().padding(contentPadding.start, contentPadding.top, contentPadding.end, contentPadding.bottom),
            update = { host ->
                set(horizontalArrangement) { (it as Arranged).let { a -> arrange(a, host.px(a.space)) } }
                set(verticalAlignment) { align(it.gravity) }
            },
        ) { LazyItems(items, Modifier.fillMaxHeight(), verticalAlignment.gravity) }
    }
}

private data class IndexKey(val index: Int)

// Each item is a Box, keyed by its key (or its position), that spans the list across its axis as
// Compose's item constraints do; its content sits there as the list aligns it.
@Composable
private fun LazyItems(items: List<LazyItem>, span: Modifier, alignment: Int) {
    items.forEachIndexed { index, item ->
        key(item.key ?: IndexKey(index)) {
            Node({ BoxLayout(it) }, span, update = { set(alignment) { contentGravity = it } }) { item.content(LazyItemScopeInstance) }
        }
    }
}
