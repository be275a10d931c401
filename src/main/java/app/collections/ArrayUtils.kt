package app.collections

object ArrayUtils {
    fun asList(array: Array<out Any?>): List<Any?> = array.asList()
}

class EmptyListHolder {
    companion object {
        val INSTANCE: List<Any?> = emptyList()
    }
}
