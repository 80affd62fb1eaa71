/*
 * Wraps one string in a data class, so equality and hashing follow that string.
 */
package com.briridor.virtuososdk.support.androidx.media318

data class IgnoreMe(val data: String)
