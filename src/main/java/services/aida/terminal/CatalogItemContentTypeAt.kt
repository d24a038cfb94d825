/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package services.aida.terminal

private fun catalogItemContentTypeAt(
    contentType: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any =
    { index ->
        contentType(
            items[index],
        )
    }
