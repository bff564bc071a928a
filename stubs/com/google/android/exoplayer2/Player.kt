// Stand-in for ExoPlayer 2.x, which no registry reachable here serves: only what PraiseActivity calls.
package com.google.android.exoplayer2

interface Player {
    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
