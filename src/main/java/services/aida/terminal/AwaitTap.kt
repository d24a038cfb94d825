package services.aida.terminal

/**
 * Blocks the calling thread until [start] hands its callback a result,
 * turning a listener-callback API into a Kotlin [Result].
 */
@Throws(InterruptedException::class)
internal fun <T> awaitTap(start: ((Result<T>) -> Unit) -> Unit): Result<T> {
    val lock = Object()
    // Written and read only while holding lock.
    var result: Result<T>? = null
    start { callbackResult ->
        synchronized(lock) {
            result = callbackResult
            lock.notifyAll()
        }
    }
    synchronized(lock) {
        // The loop guards against spurious wakeups; if start never calls back, this blocks
        // forever.
        while (result == null) lock.wait()
    }
    return result ?: Result.failure(
        TapUnavailable("The card was not taken. Cash still works.")
    )
}
