/*
 * Turns a per-item key function into a lookup by index into items.
 */
package services.aida.terminal

private fun catalogItemKeyAt(
    key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any =
    { index ->
        key(
            items[index],
        )
    }
