/*
 * Single-method contract that maps any nullable value to another nullable value.
 */
package app.convert

interface Converter {
    fun convert(o: Any?): Any?
}
