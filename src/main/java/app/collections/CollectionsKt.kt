package app.collections

public fun listOf(vararg elements: Any?): List<Any?>
  = if (elements.size > 0) ArrayUtils.asList(elements) else EmptyListHolder.INSTANCE

public fun throwIndexOverflow() {
  throw ArithmeticException("Index overflow has happened.")
}
