// Stand-in for ExoPlayer 2.x, which no registry reachable here serves: only what PraiseActivity calls.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class ExtractorMediaSource(
        val uri: Uri,
        val dataSourceFactory: DefaultDataSourceFactory,
        extractorsFactory: DefaultExtractorsFactory,
        eventHandler: Handler?,
        eventListener: Any?)
