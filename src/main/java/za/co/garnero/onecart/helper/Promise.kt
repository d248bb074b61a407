package za.co.garnero.onecart.helper

/**
 * A result that arrives later: it is resolved with a value of type R or rejected with a reason of
 * type J (or an exception), once. Handlers added with then and catch_ run when it settles, at
 * once if it already has, on the thread that settles it or adds them.
 *
 * state is 0 while pending, 1 once resolved and 2 once rejected; resolveRejectData holds what it
 * settled with.
 */
class Promise<R, J> {

    @Volatile
    var state: Int = PENDING
        private set

    @Volatile
    var resolveRejectData: ResolveReject<R, J>? = null
        private set

    private val resolveHandlers = ArrayList<(ResolveReject<R, J>) -> Unit>()
    private val rejectHandlers = ArrayList<(ResolveReject<R, J>) -> Unit>()

    /**
     * What a promise settles with: details when resolved, a reason or an exception when rejected.
     */
    class ResolveReject<R, J>(details: R? = null, reason: J? = null, val exception: Throwable? = null) {
        val rootResolve: R? = details
        val rootReject: J? = reason
    }

    fun resolve(data: ResolveReject<R, J>) {
        settle(RESOLVED, data)
    }

    fun reject(data: ResolveReject<R, J>) {
        settle(REJECTED, data)
    }

    /**
     * Runs the handler once this resolves. With chain true it returns a promise that resolves with
     * what the handler returns, or rejects with this one's rejection; with chain false it returns
     * null.
     */
    fun <R2, J2> then(chain: Boolean, handler: (ResolveReject<R, J>) -> ResolveReject<R2, J2>): Promise<R2, J2>? {
        val next = if (chain) Promise<R2, J2>() else null
        addHandlers(
            onResolve = { data ->
                try {
                    val result = handler(data)
                    next?.resolve(result)
                } catch (e: Exception) {
                    if (next == null) throw e
                    next.reject(ResolveReject(null, null, e))
                }
            },
            onReject = { data ->
                @Suppress("UNCHECKED_CAST")
                next?.reject(ResolveReject(null, data.rootReject as J2?, data.exception))
            }
        )
        return next
    }

    /**
     * Runs the handler once this rejects. With chain true it returns a promise that resolves with
     * what the handler returns, or with this one's value when this resolves; with chain false it
     * returns null.
     */
    fun <R2, J2> catch_(chain: Boolean, handler: (ResolveReject<R, J>) -> ResolveReject<R2, J2>): Promise<R2, J2>? {
        val next = if (chain) Promise<R2, J2>() else null
        addHandlers(
            onResolve = { data ->
                @Suppress("UNCHECKED_CAST")
                next?.resolve(ResolveReject(data.rootResolve as R2?))
            },
            onReject = { data ->
                try {
                    val result = handler(data)
                    next?.resolve(result)
                } catch (e: Exception) {
                    if (next == null) throw e
                    next.reject(ResolveReject(null, null, e))
                }
            }
        )
        return next
    }

    /** The same as catch_, for callers that name it `catch`. */
    fun <R2, J2> `catch`(chain: Boolean, handler: (ResolveReject<R, J>) -> ResolveReject<R2, J2>): Promise<R2, J2>? =
        catch_(chain, handler)

    private fun addHandlers(onResolve: (ResolveReject<R, J>) -> Unit, onReject: (ResolveReject<R, J>) -> Unit) {
        val settledState: Int
        val settledData: ResolveReject<R, J>?
        synchronized(this) {
            settledState = state
            settledData = resolveRejectData
            if (settledState == PENDING) {
                resolveHandlers.add(onResolve)
                rejectHandlers.add(onReject)
            }
        }
        when (settledState) {
            RESOLVED -> onResolve(settledData!!)
            REJECTED -> onReject(settledData!!)
        }
    }

    private fun settle(newState: Int, data: ResolveReject<R, J>) {
        val handlers: List<(ResolveReject<R, J>) -> Unit>
        synchronized(this) {
            if (state != PENDING) return
            resolveRejectData = data
            state = newState
            handlers = ArrayList(if (newState == RESOLVED) resolveHandlers else rejectHandlers)
            resolveHandlers.clear()
            rejectHandlers.clear()
        }
        handlers.forEach { it(data) }
    }

    companion object {
        const val PENDING = 0
        const val RESOLVED = 1
        const val REJECTED = 2

        /**
         * Resolves with the values of all the promises, in their order, once every one has
         * resolved; rejects as soon as one rejects, with its rejection. No promises resolve at
         * once with an empty list.
         */
        fun <R, J> all(promises: List<Promise<R, J>>): Promise<List<R?>, J> {
            val all = Promise<List<R?>, J>()
            if (promises.isEmpty()) {
                all.resolve(ResolveReject(emptyList()))
                return all
            }
            val values = arrayOfNulls<Any?>(promises.size)
            var remaining = promises.size
            promises.forEachIndexed { index, promise ->
                promise.addHandlers(
                    onResolve = { data ->
                        val done = synchronized(values) {
                            values[index] = data.rootResolve
                            remaining--
                            remaining == 0
                        }
                        if (done) {
                            @Suppress("UNCHECKED_CAST")
                            all.resolve(ResolveReject(values.toList() as List<R?>))
                        }
                    },
                    onReject = { data -> all.reject(ResolveReject(null, data.rootReject, data.exception)) }
                )
            }
            return all
        }
    }
}
