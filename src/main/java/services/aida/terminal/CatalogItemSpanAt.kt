/*
 * Adapts a per-item grid span function to take an index instead. It looks the item up in the list,
 * so an index outside the list throws.
 */
package services.aida.terminal

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun catalogItemSpanAt(
    span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    items: List<Any?>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan =
    { scope, index ->
        span(
            scope,
            items[index],
        )
    }
