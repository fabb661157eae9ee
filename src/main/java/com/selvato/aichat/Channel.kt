/*
 * Pairs a channel id and label with the package names it covers.
 */
package com.selvato.aichat

data class Channel(val id: String, val label: String, val packages: List<String>)
