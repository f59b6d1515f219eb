// Stands in for the database library's assertions.
package checks

object Verify {
    fun require(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
