package com.dalbedex.uragases

private object IdentityString30 : (String) -> String {
        /**
         * Returns the string unchanged, so the label equals the value itself.
         */
        override fun invoke(it: String) = it
}
