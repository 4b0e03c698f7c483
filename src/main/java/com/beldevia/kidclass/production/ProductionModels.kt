/*
 * Lists the five subject slugs as a fixed, ordered string list.
 */
package com.beldevia.kidclass.production

val SUBJECT_SLUGS = listOf("chinese", "math", "english", "science", "general")
