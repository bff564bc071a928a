// Stand-in for ExoPlayer 2.x, which no registry reachable here serves: only what PraiseActivity calls.
// It hands the playing on to android.media.MediaPlayer.
package com.google.android.exoplayer2

import android.media.MediaPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource

class SimpleExoPlayer internal constructor() : Player {
    private var mediaPlayer: MediaPlayer? = null

    var playbackState = Player.STATE_IDLE
        private set

    /** Plays while true once prepared; false pauses. */
    var playWhenReady = false
        set(value) {
            field = value
            val player = mediaPlayer ?: return
            if (value) {
                player.start()
                playbackState = Player.STATE_READY
            } else if (player.isPlaying) player.pause()
        }

    /** Opens an asset:/// URI from the app's assets and prepares it from its start. */
    fun prepare(mediaSource: ExtractorMediaSource) {
        release()
        mediaSource.dataSourceFactory.context.assets.openFd(mediaSource.uri.path!!.removePrefix("/")).use { fd ->
            mediaPlayer = MediaPlayer().apply {
                setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                setOnCompletionListener { playbackState = Player.STATE_ENDED }
                prepare()
            }
        }
        playbackState = Player.STATE_READY
        playWhenReady = playWhenReady // starts at once if asked to before
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        playbackState = Player.STATE_IDLE
    }
}
