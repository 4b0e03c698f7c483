/*
 * Defines every query and command that a preview data source must answer, spanning catalog,
 * series, tasks, profile, AI chat, check-in, redemptions and feedback. PreviewMode holds the one
 * installed implementation.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AiAnswer
import com.beldevia.kidclass.production.AiConsent
import com.beldevia.kidclass.production.AiConversation
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.CheckInStatus
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.RedemptionPage
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.UpdateProfile
import com.beldevia.kidclass.production.UserProfile

/** 预览专用的业务数据源。 */
interface PreviewCatalog {
    fun home(): CatalogHome

    fun series(slug: String): SeriesDetail

    fun tasks(subjectSlug: String): CurrentTasks

    fun profile(): UserProfile

    /**
     * Takes an UpdateProfile command and hands back the resulting UserProfile, the same type that
     * profile() returns.
     */
    fun updateProfile(command: UpdateProfile): UserProfile

    fun aiConsent(): AiConsent

    /**
     * Answers one free-text question with an AiAnswer. Past exchanges come separately from
     * aiConversations().
     */
    fun aiAnswer(question: String): AiAnswer

    fun aiConversations(): List<AiConversation>

    fun checkIn(): CheckInStatus

    /**
     * Takes the expected date as a string and returns the same CheckInStatus type as checkIn().
     */
    fun signIn(expectedDate: String): CheckInStatus

    fun redemptions(): RedemptionPage

    fun feedbackHistory(): List<FeedbackItem>

    fun feedbackReceipt(): FeedbackReceipt
}
