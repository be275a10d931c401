/*
 * Declares one query, isLoading, for anything that reports whether it is loading now.
 */
package app.state

interface LoadingSource {
    fun isLoading(): Boolean
}
