/*
 * Names three dispositions: keep the paused player, release it for authorization, or release it as
 * terminal.
 */
package com.beldevia.kidclass.media

enum class PreparedRemotePauseDisposition {
    RetainPausedPlayer,
    ReleaseForAuthorization,
    ReleaseTerminalPlayer
}
