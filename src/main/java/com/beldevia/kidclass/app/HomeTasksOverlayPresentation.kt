/*
 * Pairs a subject slug with a loading flag for the tasks overlay.
 */
package com.beldevia.kidclass.app

data class HomeTasksOverlayPresentation(val subjectSlug: String, val loading: Boolean)
