/*
 * Plays bundled audio tracks picked from a spinner, with every pick after the first one locked
 * behind an in-app purchase checked through a BillingProcessor. onCreate fills the spinner and
 * wires the Play and Stop buttons. The lifecycle methods create and release the ExoPlayer at
 * points that depend on the API level. A song change, Stop, or a restart from Play all release the
 * current player and build a fresh one from chosenSong, so playback always begins at the start of
 * the track.
 */
package com.renvivia.praisebreak

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

class PraiseActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, BillingProcessor.IBillingHandler {
    lateinit var bp: BillingProcessor
    /**
     * Counts spinner events; while it is 0, the next onItemSelected is treated as a setup or reset
     * event and ignored.
     */
    private var popupControl = 0
    private var firstSong: String = "asset:///Praise Break.mp3"
    private var url: String = "asset:///"
    private var ext: String = ".mp3"
    private var chosenSong = firstSong
    /**
     * Replaced on every initializeExoplayer call; after releaseExoplayer the old instance must not
     * be used until a new one is built.
     */
    private lateinit var exoPlayer: SimpleExoPlayer
    private lateinit var play: Button
    private lateinit var stop: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_praise)

        val context: Context = this

        // Created before the spinner listener is attached, because onItemSelected queries
        // purchases through bp.
        bp = BillingProcessor(context,"YOUR_LICENSE_KEY", this)

        val spinner = findViewById<Spinner>(R.id.praiseSpinner)!!

        // The item strings in R.array.praisesongs double as asset file names (see onItemSelected).
        ArrayAdapter.createFromResource(this,R.array.praisesongs,android.R.layout.simple_spinner_item).also {
            adapter -> adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
        }

        spinner.onItemSelectedListener = this

        play = findViewById<Button>(R.id.playButton)!!
        stop = findViewById<Button>(R.id.stopButton)!!

        play.setOnClickListener {
            when{
                // Pressing Play while a track is already playing restarts it: the player is
                // rebuilt from the beginning, then started below. Otherwise Play just starts or
                // resumes the current player.
                exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_READY -> {
                    exoPlayer.playWhenReady = false
                    releaseExoplayer()
                    initializeExoplayer()
                }
            }
            exoPlayer.playWhenReady = true
        }

        // Rebuilding instead of pausing means the next Play starts the track from the beginning.
        stop.setOnClickListener {
            exoPlayer.playWhenReady = false
            releaseExoplayer()
            initializeExoplayer()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The first selection event comes from setting up the spinner, so it is skipped
        if (popupControl == 0){
            popupControl++
        } else {
            // Without the purchase, the dialog is shown and chosenSong stays unchanged, so the old
            // track keeps playing.
            if (!bp.isPurchased("com.renvivia.praisebreak.unlockfeatures")) {
                val popup = AlertDialog.Builder(this)
                popup.setTitle("Unlock All Songs")
                popup.setMessage("Unlock all current & future Praise Breaks, as well as all Preach keys?")
                // The purchase result arrives through onActivityResult; the song only changes on a
                // later selection once isPurchased returns true.
                popup.setPositiveButton(R.string.button_positive) { dialog, which -> bp.purchase(this, "com.renvivia.praisebreak.unlockfeatures")}
                popup.setNegativeButton(R.string.button_cancel) { dialog, which ->
                    popupControl = 0
                    // popupControl was reset first, so the selection event this call triggers is
                    // skipped instead of reopening the dialog.
                    parent.setSelection(0)
                }
                popup.create().show()
            } else {
                chosenSong = url + parent.getItemAtPosition(position).toString() + ext
                // The new player is prepared but not started; the user must press Play.
                exoPlayer.playWhenReady = false
                releaseExoplayer()
                initializeExoplayer()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        //none
    }

    /**
     * Replaces exoPlayer with a new player prepared from the start of the chosenSong URI,
     * without starting playback.
     */
    fun initializeExoplayer() {
        val context: Context = this

        val renderersFactory = DefaultRenderersFactory(context, null, 0)
        val trackSelector = DefaultTrackSelector()

        exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector)

        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "ExoPlayerIntro"))

        val extractorsFactory = DefaultExtractorsFactory()

        val mediaSource =
                ExtractorMediaSource(Uri.parse(chosenSong), dataSourceFactory,  extractorsFactory, null, null)

        // playWhenReady is not set here, so nothing sounds until a button sets it.
        exoPlayer.prepare(mediaSource)
    }

    fun releaseExoplayer() {
        exoPlayer.release()
    }

    /**
     * From API 24 (N) the player lives from onStart to onStop; below that it lives from onResume
     * to onPause. Either way, each create is paired with exactly one release.
     */
    public override fun onStart() {
        super.onStart()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            initializeExoplayer()
        }
    }

    public override fun onResume() {
        super.onResume()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            initializeExoplayer()
        }
    }

    public override fun onPause() {
        super.onPause()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            releaseExoplayer()
        }
    }

    public override fun onStop() {
        super.onStop()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            releaseExoplayer()
        }
    }

    override fun onBillingInitialized() {
        //do nothing
    }

    /**
     * Only thanks the user; the track is not changed here.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Toast.makeText(this, "Thank you for your purchase.", Toast.LENGTH_SHORT).show()
    }

    override fun onPurchaseHistoryRestored() {
        //do nothing
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        //do nothing
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Lets the billing library consume the result of its purchase flow; any other result goes
        // to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (bp != null)
            bp.release()

        super.onDestroy()
    }
}
