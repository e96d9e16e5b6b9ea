/*
 * Builds the one-element success reply, the counterpart of ErrorWrapper's three-element error
 * reply.
 */
package app.results

object Results {
    /** The success reply. */
    @JvmStatic
    fun success(value: Any?): List<Any?> = listOf(value)
}
