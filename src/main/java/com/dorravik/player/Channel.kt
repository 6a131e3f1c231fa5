/*
 * One playlist entry: its number kept as text, its name and its stream URL.
 */
package com.dorravik.player

data class Channel(
    val number: String,
    val name: String,
    val url: String
)
