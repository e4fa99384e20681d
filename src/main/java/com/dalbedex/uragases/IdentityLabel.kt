/*
 * Label function for plain strings that returns its input unchanged.
 */
package com.dalbedex.uragases

object IdentityLabel : (String) -> String {
    override fun invoke(it: String): String = it
}
