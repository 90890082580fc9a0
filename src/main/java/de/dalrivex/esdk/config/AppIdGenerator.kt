@file:JvmName("AppIdGenerator")

package de.dalrivex.esdk.config

/**
 * This method generates an appId which has the following structure:
 *
 * It is build by 5 characters.
 * The first character must be a lower case alphabetical character ('a' - 'z').
 * The other 4 characters may be lower case alphabetical characters or numbers ('0' - '9').
 *
 * @return the generated appId
 */
fun generateAppId(): String {
    // The id pattern is built from these two alphabets, so the result always matches APP_ID_REGEX,
    // e.g. "k3x9a".
    val alphaChars = "abcdefghijklmnopqrstuvwxyz"
    val numChars = "0123456789"
    val allChars = alphaChars + numChars

    // choose 4 char randomly (except for the first char)
    val randomChars = List(4) { allChars.random() }

    // result is the 4 chars and the first char (extra random because first char must be alphabetical)
    return randomChars.joinToString("", prefix = alphaChars.random().toString())
}
