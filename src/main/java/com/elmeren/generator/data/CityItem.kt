/*
 * Plain data holder pairing a name and prefix with a heads7 list.
 */
package com.elmeren.generator.data

data class CityItem(val name: String, val prefix: String, val heads7: List<String>)
