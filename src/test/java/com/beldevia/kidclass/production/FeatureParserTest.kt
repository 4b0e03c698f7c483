/*
 * Tests the strict parsers for weekly tasks, check-in, AI consent and answers, redemptions, the
 * profile, feedback and learning progress. Each test builds a valid fixture with obj and arr,
 * checks the values parsed from it, and then passes labelled variants to assertRefused. with
 * returns the edited document as text, so a variant that needs a second edit is wrapped in
 * JSONObject again first.
 */
package com.beldevia.kidclass.production

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeatureParserTest {
    private val ts = "2026-08-12T10:00:00+08:00"

    /**
     * The week runs from the given Monday to Monday plus 6 days. The first task's progress is
     * anyDone, and the other two start at zero. The daily summary lists seven dates whose
     * completed counts alternate 0, 1, 0 and so on.
     */
    private fun tasks(monday: LocalDate, period: String, anyDone: Int = 3) = obj(
        "subject_id" to uuid(1), "subject_slug" to "math", "timezone" to "Asia/Shanghai", "period_key" to period,
        "week_starts_on" to monday.toString(), "week_ends_on" to monday.plusDays(6).toString(),
        "items" to arr(
            task(1, "weekly-any-3", "完成 3 集课程", "本周完成 3 集课程，完成后自动发放积分。", 3, 20, anyDone, period),
            task(2, "weekly-audio-1", "完成 1 集音频", "本周完成 1 集音频，完成后自动发放积分。", 1, 10, 0, period),
            task(3, "weekly-video-1", "完成 1 集视频", "本周完成 1 集视频，完成后自动发放积分。", 1, 10, 0, period),
        ),
        "daily_summary" to arr(*Array(7) { obj("date" to monday.plusDays(it.toLong()).toString(), "completed_count" to it % 2) }),
    )

    /**
     * completed_at is set only when current reaches target. With the default anyDone of 3 against
     * a target of 3, the first task counts as done, so the baseline already obeys the rule.
     */
    private fun task(id: Int, suffix: String, title: String, text: String, target: Int, reward: Int, current: Int, period: String) = obj(
        "task_definition_id" to uuid(id), "slug" to "math-$suffix", "title" to title, "description" to text,
        "event_type" to "episode_completed", "period_type" to "weekly", "period_key" to period, "target_value" to target,
        "reward_points" to reward, "current_value" to current, "completed_at" to if (current >= target) ts else null,
    )

    @Test
    fun weeklyTasksMustBeTheCurrentIsoWeekInFixedOrder() {
        val wednesday = LocalDate.of(2026, 8, 12)
        // 2026-08-10 is a Monday in ISO week 33. The Wednesday two days later is index 2 counting
        // from Monday at 0, which todayIndex checks.
        val doc = tasks(LocalDate.of(2026, 8, 10), "weekly:2026-W33")
        val parsed = parseCurrentTasksDocument(doc.toString(), wednesday)
        assertEquals(listOf("math-weekly-any-3", "math-weekly-audio-1", "math-weekly-video-1"), parsed.items.map { it.slug })
        assertEquals(2, parsed.todayIndex)
        // 1 January 2027 lies in ISO week 53 of 2026, not of 2027.
        parseCurrentTasksDocument(tasks(LocalDate.of(2026, 12, 28), "weekly:2026-W53").toString(), LocalDate.of(2027, 1, 1))
        // The audio task's target is 1, so a current value of 2 goes past it. When anyDone is 2,
        // the first task is unfinished, so any completed_at on it is refused. Setting the first
        // item's slug to the audio slug both breaks the order and repeats a slug.
        assertRefused(
            { parseCurrentTasksDocument(it, wednesday) },
            "last week" to tasks(LocalDate.of(2026, 8, 3), "weekly:2026-W32").toString(),
            "period differs from week" to doc.with("period_key" to "weekly:2026-W34"),
            "items out of order" to doc.with("items.0.slug" to "math-weekly-audio-1"),
            "reward differs" to doc.with("items.1.reward_points" to 15),
            "progress past target" to doc.with("items.1.current_value" to 2),
            "done without completed_at" to doc.with("items.0.completed_at" to null),
            "completed_at before done" to tasks(LocalDate.of(2026, 8, 10), "weekly:2026-W33", 2).with("items.0.completed_at" to ts),
            "days out of order" to doc.with("daily_summary.1.date" to "2026-08-10"),
            "other subject" to doc.with("subject_slug" to "art"),
        )
    }

    /**
     * The cycle started on 08-10 and today is 08-12 and signed, so 10, 11 and 12 give 3 completed
     * days. The award of 15 is the third entry in the reward table.
     */
    private val checkIn = obj(
        "timezone" to "Asia/Shanghai", "today" to "2026-08-12", "cycle_started_on" to "2026-08-10", "completed_days" to 3,
        "signed_today" to true, "rewards" to arr(5, 10, 15, 20, 25, 30, 50), "points_balance" to 100, "awarded_points" to 15,
    )

    @Test
    fun checkInCycleMustAgreeWithItsDaysAndReward() {
        val status = parseCheckInDocument(checkIn.toString())
        assertFalse(status.canSign)
        val unsigned = parseCheckInDocument(
            checkIn.with("signed_today" to false, "awarded_points" to 0, "cycle_started_on" to "2026-08-09"),
        )
        assertTrue(unsigned.canSign)
        // A start on 08-11 gives only two days for a count of 3, and a start on 08-13 lies after
        // today. The reward table must hold seven whole numbers, and the timezone must be
        // Asia/Shanghai.
        assertRefused(
            ::parseCheckInDocument,
            "award differs from the day's reward" to checkIn.with("awarded_points" to 10),
            "cycle start differs" to checkIn.with("cycle_started_on" to "2026-08-11"),
            "signed with no days" to checkIn.with("completed_days" to 0, "awarded_points" to 0, "cycle_started_on" to "2026-08-13"),
            "six rewards" to checkIn.with("rewards.6" to REMOVE),
            "fractional reward" to checkIn.with("rewards.0" to 1.5),
            "impossible date" to checkIn.with("today" to "2026-02-30"),
            "other timezone" to checkIn.with("timezone" to "Asia/Hong_Kong"),
        )
    }

    private val policy = "${ProductionContract.API_ORIGIN}/privacy"
    /**
     * The consent record repeats the policy's version and URL, which is what makes it count as
     * granted.
     */
    private val consent = obj(
        "policy_version" to "2026-08", "policy_url" to policy, "retention_days" to 30, "withdrawal_summary" to "可随时撤回",
        "consent" to obj("id" to uuid(1), "policy_version" to "2026-08", "policy_url" to policy, "granted_at" to ts),
    )

    @Test
    fun aiConsentIsGrantedOnlyForTheSamePolicyOnTheApiHost() {
        assertTrue(parseAiConsentDocument(consent.toString()).granted)
        // A null consent still parses and simply reads as not granted.
        assertFalse(parseAiConsentDocument(consent.with("consent" to null)).granted)
        // The policy must be served over https on the API origin. A consent for another version is
        // refused rather than read as not granted, and a retention of 31 is refused where 30 is
        // accepted.
        assertRefused(
            ::parseAiConsentDocument,
            "policy on another host" to consent.with("policy_url" to "https://policy.other.example/privacy", "consent" to null),
            "plain http policy" to consent.with("policy_url" to policy.replace("https", "http"), "consent" to null),
            "retention differs" to consent.with("retention_days" to 31),
            "consent to another version" to consent.with("consent.policy_version" to "2026-07"),
            "consent not an object" to consent.with("consent" to "yes"),
        )
    }

    /**
     * A persisted answer has a conversation id, a creation time and an expiry 30 days later, from
     * 08-12 to 09-11.
     */
    private val answer = obj(
        "child_profile_id" to uuid(1), "input_mode" to "text", "scene" to null, "answer" to "因为光的散射。",
        "provider_version" to "v1", "conversation_id" to uuid(2), "synthetic" to false, "persisted" to true,
        "created_at" to ts, "expires_at" to "2026-09-11T10:00:00+08:00", "replayed" to false,
    )
    /**
     * A synthetic answer is unsaved, so it carries no conversation id and no times.
     */
    private val synthetic = answer.with(
        "persisted" to false, "synthetic" to true, "conversation_id" to null, "created_at" to null, "expires_at" to null,
    )

    @Test
    fun aiAnswerIsEitherPersistedOrSynthetic() {
        assertEquals(uuid(2), parseAiAnswerDocument(answer.toString()).conversationId)
        val unsaved = parseAiAnswerDocument(synthetic)
        assertFalse(unsaved.persisted)
        assertNull(unsaved.conversationId)
        // Persisted and synthetic exclude each other, and only a persisted answer can be replayed.
        // An input mode of scene needs a scene, and the answer text must not be empty.
        assertRefused(
            ::parseAiAnswerDocument,
            "persisted but synthetic" to answer.with("synthetic" to true),
            "persisted without expiry" to answer.with("expires_at" to null),
            "synthetic replay" to JSONObject(synthetic).with("replayed" to true),
            "scene mode without scene" to answer.with("input_mode" to "scene"),
            "empty answer" to answer.with("answer" to ""),
        )
    }

    /**
     * A revoked entitlement must carry revoked_at, and an active one must not.
     */
    private fun entitlement(id: Int, series: Int, revoked: Boolean) = obj(
        "id" to uuid(id), "user_id" to uuid(9), "series_id" to uuid(series), "state" to if (revoked) "revoked" else "active",
        "grant_source" to "redemption", "granted_at" to ts, "revoked_at" to if (revoked) ts else null,
    )

    /**
     * The receipt grants two different series, 10 and 11, one active and one revoked.
     */
    private val receipt = obj(
        "redemption_id" to uuid(1), "redeem_code_id" to uuid(2), "policy" to "single_use", "redeemed_at" to ts,
        "entitlements" to arr(entitlement(3, 10, false), entitlement(4, 11, true)),
    )

    @Test
    fun redeemReceiptGrantsEachSeriesOnce() {
        // Entitlements keep their document order.
        assertEquals(listOf("active", "revoked"), parseRedeemReceiptDocument(receipt.toString()).entitlements.map { it.state })
        assertRefused(
            ::parseRedeemReceiptDocument,
            "series granted twice" to receipt.with("entitlements.1.series_id" to uuid(10)),
            "revoked without time" to receipt.with("entitlements.1.revoked_at" to null),
            "active with revoke time" to receipt.with("entitlements.0.revoked_at" to ts),
            "no entitlements" to receipt.with("entitlements" to arr()),
            "unknown policy" to receipt.with("policy" to "free"),
            // The shared field rules, one representative each.
            "extra key" to receipt.with("note" to "x"),
            "missing key" to receipt.with("redeemed_at" to REMOVE),
            "timestamp without offset" to receipt.with("redeemed_at" to "2026-08-12T10:00:00"),
            "non-canonical uuid" to receipt.with("redemption_id" to "00000000-0000-4000-8000-00000000000A"),
            "number as text" to receipt.with("entitlements.0.id" to 3),
        )
    }

    private fun redemption(id: Int, hint: String) = obj(
        "id" to uuid(id), "masked_hint" to hint, "package_label" to null,
        "targets" to arr(obj("series_id" to uuid(10), "slug" to "chinese-audio-01", "title" to "语文听课")),
        "redeemed_at" to ts, "status" to "completed",
    )

    /**
     * The page holds two items at a limit of 2, and has_more comes with a cursor. A cursor must be
     * present exactly when has_more is true.
     */
    private val page = obj(
        "items" to arr(redemption(1, "ABCD-****"), redemption(2, "WXYZ*-*****-*****-*****-****K7")),
        "limit" to 2, "has_more" to true, "next_cursor" to "eyJpZCI6Mn0",
    )

    @Test
    fun redemptionPageShowsOnlyMaskedCodesAndACursorExactlyWhenMoreRemain() {
        val parsed = parseRedemptionPageDocument(page.toString())
        assertEquals("eyJpZCI6Mn0", parsed.nextCursor)
        assertEquals(listOf("语文听课"), parsed.items[0].targetTitles)
        // Hints must keep their mask characters. A limit of 1 with two items is refused, only the
        // completed status is accepted, and each redemption id may appear once.
        assertRefused(
            ::parseRedemptionPageDocument,
            "unmasked code" to page.with("items.0.masked_hint" to "ABCD-EFGH"),
            "more without cursor" to page.with("next_cursor" to null),
            "cursor on the last page" to page.with("has_more" to false),
            "more items than the limit" to page.with("limit" to 1),
            "status pending" to page.with("items.1.status" to "pending"),
            "redemption listed twice" to page.with("items.1.id" to uuid(1)),
        )
    }

    /**
     * Only a phone shaped like the masked baseline is accepted. The region names a dataset version
     * that must match the version the caller passes.
     */
    private val profile = obj(
        "user_id" to uuid(1), "status" to "active", "phone_masked" to "********5678", "created_at" to ts, "updated_at" to ts,
        "child" to obj(
            "id" to uuid(2), "nickname" to "小明", "age_band" to "age_6_8", "grade" to "primary_1", "gender" to "male",
            "region" to obj("province_code" to "110000", "city_code" to "110100", "dataset_version" to "cn-mainland-2023-06-30-v1"),
            "created_at" to ts, "updated_at" to ts, "birthday" to "2019-05-01",
        ),
    )

    @Test
    fun profileRegionFollowsTheAuthoritativeDatasetAndBirthdayIsOptional() {
        val version = "cn-mainland-2023-06-30-v1"
        // The expected dataset version is passed in by the caller rather than read from the
        // document.
        val child = parseUserProfileDocument(profile.toString(), version).child
        assertEquals("110100", child.cityCode)
        assertEquals("2019-05-01", child.birthday)
        // Removing the birthday key still parses and yields null, but an impossible date is
        // refused.
        assertNull(parseUserProfileDocument(profile.with("child.birthday" to REMOVE), version).child.birthday)
        assertRefused(
            { parseUserProfileDocument(it, version) },
            "region of another dataset" to profile.with("child.region.dataset_version" to "cn-mainland-2022-01-01-v1"),
            "unmasked phone" to profile.with("phone_masked" to "138****5678"),
            "impossible birthday" to profile.with("child.birthday" to "2019-02-30"),
            "unknown grade" to profile.with("child.grade" to "primary_7"),
            "account not active" to profile.with("status" to "closed"),
        )
    }

    @Test
    fun feedbackAndProgressListsHoldEachEntryOnce() {
        val receipt = obj("id" to uuid(1), "status" to "submitted", "created_at" to ts)
        assertEquals(uuid(1), parseFeedbackReceiptDocument(receipt.toString()).id)
        // A feedback receipt is accepted only in the submitted status.
        assertRefused(::parseFeedbackReceiptDocument, "not submitted" to receipt.with("status" to "processing"))
        val item = obj("id" to uuid(1), "category" to "playback", "body" to "卡顿", "status" to "resolved", "created_at" to ts, "updated_at" to ts)
        // The second item differs only in its id, so the list holds two distinct entries.
        val list = obj("items" to arr(item, JSONObject(item.with("id" to uuid(2)))))
        assertEquals(2, parseFeedbackListDocument(list.toString()).size)
        assertRefused(
            ::parseFeedbackListDocument,
            "listed twice" to list.with("items.1.id" to uuid(1)),
            "unknown category" to list.with("items.0.category" to "billing"),
        )
        val progress = obj(
            "items" to arr(obj("episode_slug" to "math-audio-01-1", "series_slug" to "math-audio-01", "completed" to false,
                "resume_position_ms" to 1000, "max_position_ms" to 5000, "updated_at" to ts)),
            "limit" to 100, "has_more" to false, "next_cursor" to null,
        )
        assertEquals(1000, parseLearningProgressDocument(progress.toString()).single().resumePositionMs)
        // The resume position may not pass the furthest position, so 6000 against 5000 is refused.
        // A list with has_more must also give a cursor.
        assertRefused(
            ::parseLearningProgressDocument,
            "resume past furthest" to progress.with("items.0.resume_position_ms" to 6000),
            "more without cursor" to progress.with("has_more" to true),
        )
    }
}
