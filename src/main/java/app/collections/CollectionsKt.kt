/*
 * Builds lists from varargs and throws ArithmeticException on index overflow.
 */
package app.collections

public fun listOf(vararg elements: Any?): List<Any?>
  = if (elements.size > 0) elements.asList() else emptyList()

public fun throwIndexOverflow() {
  throw ArithmeticException("Index overflow has happened.")
}
