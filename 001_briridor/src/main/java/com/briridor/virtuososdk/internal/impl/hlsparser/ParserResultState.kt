/*
 * Holds a success flag together with an error message string.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

/**
 * Being a data class, results with equal fields compare equal.
 */
data class ParserResultState(
    val success: Boolean,
    val errorMessage: String
)
