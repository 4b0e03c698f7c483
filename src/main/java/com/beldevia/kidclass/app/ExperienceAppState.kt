package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.AuthState
import com.beldevia.kidclass.production.CatalogHome
import com.beldevia.kidclass.production.ClientUpdate
import com.beldevia.kidclass.production.CurrentTasks
import com.beldevia.kidclass.production.FavoriteItem
import com.beldevia.kidclass.production.FeedbackItem
import com.beldevia.kidclass.production.FeedbackReceipt
import com.beldevia.kidclass.production.LearningSummary
import com.beldevia.kidclass.production.SeriesDetail
import com.beldevia.kidclass.production.SubmitFeedback
import com.beldevia.kidclass.production.UserProfile

/**
 * Only authState and route lack defaults, so a starting state needs just those two. Every change
 * goes through copy(), which keeps all other fields as they were.
 */
data class ExperienceAppState(
    val authState: AuthState,
    val route: AppRoute,
    val routeHistory: List<AppRoute> = emptyList(),
    val overlay: AppOverlay = AppOverlay.None,
    val pendingProtectedRoute: AppRoute? = null,
    val selectedSubjectSlug: String = DEFAULT_SUBJECT,
    val selectedSeriesSlug: String? = null,
    val selectedSeriesIndex: Int = 0,
    val selectedEpisodeIndex: Int = 0,
    val phone: String = "",
    val code: String = "",
    val codeRequested: Boolean = false,
    val cooldownSeconds: Int = 0,
    val home: FeatureProjection<CatalogHome> = FeatureProjection(),
    val seriesDetail: FeatureProjection<SeriesDetail> = FeatureProjection(),
    val activeSeriesRequest: SeriesRequestContext? = null,
    val tasks: FeatureProjection<CurrentTasks> = FeatureProjection(),
    val checkIn: CheckInFeatureState = CheckInFeatureState(),
    val ai: AiFeatureState = AiFeatureState(),
    val redeem: RedeemFeatureState = RedeemFeatureState(),
    val profile: FeatureProjection<UserProfile> = FeatureProjection(),
    val profileUpdate: ProfileUpdateState = ProfileUpdateState(),
    val redemptions: RedemptionsFeatureState = RedemptionsFeatureState(),
    val feedback: FeatureProjection<FeedbackReceipt> = FeatureProjection(),
    val feedbackDraft: SubmitFeedback? = null,
    val feedbackHistory: FeatureProjection<List<FeedbackItem>> = FeatureProjection(),
    val favorites: FeatureProjection<List<FavoriteItem>> = FeatureProjection(),
    val favoriteEpisodeIds: Set<String> = emptySet(),
    val favoriteToggles: Map<String, String> = emptyMap(),
    val pendingLesson: PendingLesson? = null,
    val learningSummary: FeatureProjection<LearningSummary> = FeatureProjection(),
    val entitlements: FeatureProjection<Set<String>> = FeatureProjection(),
    val message: String? = null,
    val clientUpdate: ClientUpdate? = null,
    val clientUpdateSeen: Boolean = false,
    val effects: List<Effect> = emptyList(),
    val nextOperationOrdinal: Long = 1L,
) {
    companion object {
        /**
         * The ordinal 1 in this id equals the default of nextOperationOrdinal.
         */
        private const val INITIAL_HOME_OPERATION = "home:1"
        /**
         * This slug is also the default for selectedSubjectSlug.
         */
        private const val DEFAULT_SUBJECT = "general"
        private const val AI_DISABLED_CODE = "AI_DISABLED"
        /**
         * The limit counts code points, not UTF-16 chars: a question of 500 emoji has length 1000
         * yet stays within it.
         */
        private const val MAX_AI_QUESTION_CODE_POINTS = 500
        /**
         * This text states the same 1 to 500 range as MAX_AI_QUESTION_CODE_POINTS, so the two must
         * change together.
         */
        private const val AI_QUESTION_INVALID = "问题需为 1 至 500 个字符"
        private const val CATALOG_FAILURE = "课程目录暂不可用，请稍后再试"
        private const val FEATURE_FAILURE = "服务暂不可用，请稍后再试"
        private const val LOGIN_FAILURE = "登录服务暂不可用，请稍后再试"
        private const val EPISODE_FAILURE = "本节课程暂不可用"
        /**
         * The text tells the user that signing in on another device may end this session.
         */
        private const val SESSION_REVOKED = "登录已失效：这个账号可能刚在另一台设备登录，请重新登录"
        private const val REDEEM_INVALID = "请输入有效兑换码"
        private const val CONTENT_COMING_SOON = "内容制作中"
        private const val FAVORITE_UNAVAILABLE = "这节课暂时不可用"
    }
}
