// Stand-in for ExoPlayer 2.x, which no registry reachable here serves: only what PraiseActivity calls.
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector
