package com.beldevia.kidclass.app

object StarPlanetArt {
    // Shared (common/) art.
    val cloud = common("cloud")
    val splash = common("splash")
    val loginIdle = common("login_idle")
    val loginTyping = common("login_typing")
    val loginCode = common("login_code")
    val loadingLogo = common("loading_logo")
    val radio = common("radio")
    val notes = common("notes")
    val taskNote = common("tasknote")
    val taskBackground = common("task_bg")
    val playGlyph = common("play_glyph")
    val homeTasksCard = common("home_tasks_card")
    val tabletFrame = common("tablet_frame")
    val moreProgress = common("more_progress")
    val moreUpdate = common("more_update")
    val moreMedal = common("more_medal")
    val morePurchase = common("more_purchase")
    val moreCards = common("more_cards")
    val moreAfterSale = common("more_aftersale")
    val redeemEmpty = common("redeem_empty")
    val taskCoin = common("task_coin")
    val taskDone = common("task_done")
    val taskLocked = common("task_locked")
    val taskUnlocked = common("task_unlocked")
    val taskBook = common("task_book")
    /**
     * These task paths are written out in full rather than built by a helper, and they live in the
     * tasks folder, not in common.
     */
    val taskWeeklyTitle = "asset://ui/tasks/weekly_title.png"
    val taskBanner = "asset://ui/tasks/banner.png"
    val taskProgress = "asset://ui/tasks/progress.png"
    val taskCurrentLock = "asset://ui/tasks/lock_current.png"
    val taskOpenLock = "asset://ui/tasks/lock_open.png"
    val taskClosedLock = "asset://ui/tasks/lock_closed.png"
    val taskRewardCoin = "asset://ui/tasks/reward_coin.png"
    val taskRow = common("task_row")
    val search = common("search")
    val backWarm = common("back_warm")
    val navMore = common("nav_more")
    val navRedeem = common("nav_redeem")
    val navProfile = common("nav_profile")
    val askPanel = common("ask_panel")
    val askButton = common("ask_button")
    val greet = common("greet")
    val greetShy = common("greet_shy")
    val profileFrame = common("profile_frame")
    val profileBook = common("profile_book")
    val profileCamera = common("profile_camera")
    val profileSave = common("profile_save")
    val profileTabSettings = common("profile_tab_settings")
    val profileService = common("profile_service")
    val settingsPanel = common("settings_panel")

    // Player control icons.
    val play = player("play")
    val pause = player("pause")
    val next = player("next")
    val prev = player("prev")
    val back15 = player("back15")
    val forward15 = player("forward15")
    val sleep = player("sleep")
    val sleepOn = player("sleep_on")
    val playlist = player("playlist")
    val more = player("more")
    val star = player("star")
    val starOn = player("star_on")
    val danmaku = player("danmaku")
    val comment = player("comment")

    /**
     * Eight avatar URIs built eagerly in order: index 0 holds avatar_1 and index 7 holds avatar_8.
     */
    val avatars = (1..8).map { common("avatar_$it") }

    // Per-subject composed surfaces (asset://ui/subject/<slug>/).
    fun subject(slug: String, name: String): String = "asset://ui/subject/$slug/$name.png"
    fun audioBackground(slug: String): String = subject(slug, "audio_bg")
    fun videoBackground(slug: String): String = subject(slug, "video_bg")
    fun episodesBackground(slug: String): String = subject(slug, "episodes_bg")
    fun homeAudioCard(slug: String): String = subject(slug, "home_audio_card")
    fun homeVideoCard(slug: String): String = subject(slug, "home_video_card")

    // Shared and player art (asset://ui/common/, asset://ui/player/).
    fun common(name: String): String = "asset://ui/common/$name.png"
    fun player(name: String): String = "asset://ui/player/$name.png"

    // Weekly task art (asset://ui/tasks/).
    fun taskDay(day: Int, active: Boolean): String {
        require(day in 1..7)
        return "asset://ui/tasks/day_${day}_${if (active) "active" else "idle"}.png"
    }

    /**
     * Uses the same active/idle switch as taskDay but has no day number, so it accepts any input.
     */
    fun taskStreak(active: Boolean): String =
        "asset://ui/tasks/streak_${if (active) "active" else "idle"}.png"
    /**
     * Cycles through three covers for a non-negative index: 0 gives cover_1, 4 gives 4 % 3 + 1 =
     * cover_2, and 5 gives cover_3.
     */
    fun cover(index: Int): String = common("cover_${index % 3 + 1}")
    /**
     * Builds its path directly and ends in .gif, which subject cannot produce because it always
     * appends .png.
     */
    fun mascot(slug: String): String = "asset://ui/subject/$slug/mascot.gif"
    fun tablet(slug: String): String = subject(slug, "tablet")
    fun turntable(slug: String): String = subject(slug, "turntable")
    fun back(slug: String): String = subject(slug, "back")
    fun badgeFree(slug: String): String = subject(slug, "badge_free")
    fun badgeDone(slug: String): String = subject(slug, "badge_done")
    fun badgeStart(slug: String): String = subject(slug, "badge_start")
    fun buttonStudy(slug: String): String = subject(slug, "btn_study")
    fun rowIcon(slug: String): String = subject(slug, "row_icon")
    fun playShape(slug: String): String = subject(slug, "play_shape")
    fun tvCard(slug: String): String = subject(slug, "tv_card")
    fun episodeCard(slug: String): String = subject(slug, "episode_card")
    fun iconIdle(slug: String): String = subject(slug, "icon_idle")
    fun iconActive(slug: String): String = subject(slug, "icon_active")
}
