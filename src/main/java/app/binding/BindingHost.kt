/*
 * Binding has no members; BindingHost receives one Binding or null.
 */
package app.binding

/** What a host binds; it has no members of its own. */
interface Binding

interface BindingHost {
    fun bind(binding: Binding?)
}
