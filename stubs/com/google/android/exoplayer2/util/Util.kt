// Stand-in for ExoPlayer 2.x, which no registry reachable here serves: only what PraiseActivity calls.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String) =
            "$applicationName (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib"
}
