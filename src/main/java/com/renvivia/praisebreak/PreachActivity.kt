/*
 * Plays prerecorded sounds and chords for a chosen musical key, and gates key changes behind an
 * in-app purchase. onCreate builds a four-stream SoundPool, loads sixty .ogg assets into sample-ID
 * fields, and wires a spinner and two buttons to this activity. Once the unlock product is owned,
 * a spinner selection sets selectedKeyID, which both buttons read to pick samples. The roll button
 * plays the key's base sound and resets the chord cycle; the next button stops that sound and
 * plays chords 1 to 4 in turn. The billing processor must exist before the spinner listener fires,
 * and both it and the pool are released in onDestroy.
 */
package com.renvivia.praisebreak

import android.content.DialogInterface
import android.content.Intent
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

import java.io.IOException

/**
 * Acts as its own spinner listener and billing handler, so spinner callbacks and purchase results
 * all land on this one instance and share its fields.
 */
class PreachActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, BillingProcessor.IBillingHandler {
    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    /**
     * Runs on every spinner selection, including the one the spinner fires on its own when first
     * laid out; popupControl swallows exactly one call while it is 0. After that, if the unlock
     * product is not owned, a dialog offers the purchase instead of switching keys; if it is
     * owned, the chosen key becomes selectedKeyID.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        //don't execute functions during initial menu run
        if (popupControl == 0) popupControl++
        else {
            //don't access features if not purchased
            if (!bp.isPurchased("com.renvivia.praisebreak.unlockfeatures")) {
                // selectedKeyID is not touched on this path, so the buttons keep using the
                // previous key while the dialog is up and after either choice.
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Unlock All Keys")
                builder.setMessage("Unlock all current & future Praise Breaks, as well as all Preach keys?")
                builder.setPositiveButton(R.string.button_positive, DialogInterface.OnClickListener {
                    // Starts the purchase flow with this activity; its result comes back through
                    // onActivityResult and, on success, onProductPurchased.
                    dialog, which -> bp.purchase(this@PreachActivity, "com.renvivia.praisebreak.unlockfeatures")
                })
                builder.setNegativeButton(R.string.button_cancel, DialogInterface.OnClickListener {
                    dialog, which ->
                    popupControl = 0
                    // With popupControl back at 0, the onItemSelected call that this setSelection
                    // triggers is swallowed instead of showing the dialog again.
                    parent.setSelection(0)
                })
                builder.create().show()
            } else {
                // ArrayAdapter uses the position as the item ID, so this is 0 for the first entry
                // up to 11 for the twelfth. Both button handlers map 0 to the Ab samples through
                // 11 to the G samples, so the preachkeys array must list keys in that order.
                selectedKeyID = parent.getItemIdAtPosition(position).toInt()    //Gives us the position of the key chosen
                println(selectedKeyID)
            }
        }
    }

    /**
     * Counts spinner callbacks to ignore: while it is 0 the next selection is skipped and the
     * count becomes 1, where it stays until the cancel button resets it.
     */
    private var popupControl: Int = 0

    /**
     * Created in onCreate and released in onDestroy; every field below holds a sample ID from this
     * pool, so those IDs only mean something between those two calls.
     */
    internal lateinit var sp: SoundPool
    //These 60 variables are to hold our sound effects
    var a: Int = -1
    /**
     * Within each group, the unsuffixed field is played by the roll button and fields 1 to 4 by
     * the next button, in suffix order; each keeps -1 if onCreate's loading block throws.
     */
    var a1: Int = -1
    var a2: Int = -1
    var a3: Int = -1
    var a4: Int = -1
    var b: Int = -1
    var b1: Int = -1
    var b2: Int = -1
    var b3: Int = -1
    var b4: Int = -1
    var c: Int = -1
    var c1: Int = -1
    var c2: Int = -1
    var c3: Int = -1
    var c4: Int = -1
    var d: Int = -1
    var d1: Int = -1
    var d2: Int = -1
    var d3: Int = -1
    var d4: Int = -1
    var e: Int = -1
    var e1: Int = -1
    var e2: Int = -1
    var e3: Int = -1
    var e4: Int = -1
    var f: Int = -1
    var f1: Int = -1
    var f2: Int = -1
    var f3: Int = -1
    var f4: Int = -1
    var g: Int = -1
    var g1: Int = -1
    var g2: Int = -1
    var g3: Int = -1
    var g4: Int = -1
    var ab: Int = -1
    var ab1: Int = -1
    var ab2: Int = -1
    var ab3: Int = -1
    var ab4: Int = -1
    var bb: Int = -1
    var bb1: Int = -1
    var bb2: Int = -1
    var bb3: Int = -1
    var bb4: Int = -1
    var cs: Int = -1
    var cs1: Int = -1
    var cs2: Int = -1
    var cs3: Int = -1
    var cs4: Int = -1
    var eb: Int = -1
    var eb1: Int = -1
    var eb2: Int = -1
    var eb3: Int = -1
    var eb4: Int = -1
    var fs: Int = -1
    var fs1: Int = -1
    var fs2: Int = -1
    var fs3: Int = -1
    var fs4: Int = -1
    /**
     * Stream ID returned by the last roll play, which the next button stops; it is -1 until roll
     * is first pressed. Chords started by the next button are not recorded here.
     */
    private var nowPlaying = -1
    /**
     * Key index shared by both button handlers; it starts at 0, the Ab group, and values outside 0
     * to 11 match no branch, so nothing plays.
     */
    private var selectedKeyID = 0
    lateinit internal var next: Button
    lateinit internal var roll: Button
    /**
     * Passed as both the left and right volume to every play call; 1.0f is the top of SoundPool's
     * 0.0 to 1.0 range.
     */
    val volume = 1.0f
    /**
     * Next chord to play; the wrap in the next button's handler keeps it in 1 to 4 at play time,
     * and roll resets it to 1.
     */
    private var chordInterval = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preach)

        // Created before the spinner gets this activity as its listener, because onItemSelected
        // calls bp.isPurchased; this activity receives the processor's callbacks.
        bp = BillingProcessor(this, null, this)

        //Setting up our spinner menu
        val preachSpinner = findViewById<Spinner>(R.id.preachSpinner)!!
        val adapter = ArrayAdapter.createFromResource(this, R.array.preachkeys, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        preachSpinner.adapter = adapter
        // Registering here is what later delivers the spinner's initial selection to
        // onItemSelected, the call that popupControl skips.
        preachSpinner.onItemSelectedListener = this

        val sp_attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        // At most four streams play at once; starting a fifth makes SoundPool stop an existing
        // stream to make room.
        sp = SoundPool.Builder().setMaxStreams(4)    //creating a soundpool object
                .setAudioAttributes(sp_attributes).build()
        // Every asset is opened before any is loaded, so one missing file throws before the first
        // load. That leaves all sixty IDs at -1, with only the log line below to show it.
        try {
            val assetManager = getAssets()
            val descriptorAbA = assetManager.openFd("Ab.ogg")
            val descriptorAbA1 = assetManager.openFd("Ab1.ogg")
            val descriptorAbA2 = assetManager.openFd("Ab2.ogg")
            val descriptorAbA3 = assetManager.openFd("Ab3.ogg")
            val descriptorAbA4 = assetManager.openFd("Ab4.ogg")
            val descriptorA = assetManager.openFd("A.ogg")
            val descriptorA1 = assetManager.openFd("A1.ogg")
            val descriptorA2 = assetManager.openFd("A2.ogg")
            val descriptorA3 = assetManager.openFd("A3.ogg")
            val descriptorA4 = assetManager.openFd("A4.ogg")
            val descriptorBbA = assetManager.openFd("Bb.ogg")
            val descriptorBbA1 = assetManager.openFd("Bb1.ogg")
            val descriptorBbA2 = assetManager.openFd("Bb2.ogg")
            val descriptorBbA3 = assetManager.openFd("Bb3.ogg")
            val descriptorBbA4 = assetManager.openFd("Bb4.ogg")
            val descriptorB = assetManager.openFd("B.ogg")
            val descriptorB1 = assetManager.openFd("B1.ogg")
            val descriptorB2 = assetManager.openFd("B2.ogg")
            val descriptorB3 = assetManager.openFd("B3.ogg")
            val descriptorB4 = assetManager.openFd("B4.ogg")
            val descriptorC = assetManager.openFd("C.ogg")
            val descriptorC1 = assetManager.openFd("C1.ogg")
            val descriptorC2 = assetManager.openFd("C2.ogg")
            val descriptorC3 = assetManager.openFd("C3.ogg")
            val descriptorC4 = assetManager.openFd("C4.ogg")
            val descriptorCsA = assetManager.openFd("C#.ogg")
            val descriptorCsA1 = assetManager.openFd("C#1.ogg")
            val descriptorCsA2 = assetManager.openFd("C#2.ogg")
            val descriptorCsA3 = assetManager.openFd("C#3.ogg")
            val descriptorCsA4 = assetManager.openFd("C#4.ogg")
            val descriptorD = assetManager.openFd("D.ogg")
            val descriptorD1 = assetManager.openFd("D1.ogg")
            val descriptorD2 = assetManager.openFd("D2.ogg")
            val descriptorD3 = assetManager.openFd("D3.ogg")
            val descriptorD4 = assetManager.openFd("D4.ogg")
            val descriptorEbA = assetManager.openFd("Eb.ogg")
            val descriptorEbA1 = assetManager.openFd("Eb1.ogg")
            val descriptorEbA2 = assetManager.openFd("Eb2.ogg")
            val descriptorEbA3 = assetManager.openFd("Eb3.ogg")
            val descriptorEbA4 = assetManager.openFd("Eb4.ogg")
            val descriptorE = assetManager.openFd("E.ogg")
            val descriptorE1 = assetManager.openFd("E1.ogg")
            val descriptorE2 = assetManager.openFd("E2.ogg")
            val descriptorE3 = assetManager.openFd("E3.ogg")
            val descriptorE4 = assetManager.openFd("E4.ogg")
            val descriptorF = assetManager.openFd("F.ogg")
            val descriptorF1 = assetManager.openFd("F1.ogg")
            val descriptorF2 = assetManager.openFd("F2.ogg")
            val descriptorF3 = assetManager.openFd("F3.ogg")
            val descriptorF4 = assetManager.openFd("F4.ogg")
            val descriptorFsA = assetManager.openFd("F#.ogg")
            val descriptorFsA1 = assetManager.openFd("F#1.ogg")
            val descriptorFsA2 = assetManager.openFd("F#2.ogg")
            val descriptorFsA3 = assetManager.openFd("F#3.ogg")
            val descriptorFsA4 = assetManager.openFd("F#4.ogg")
            val descriptorG = assetManager.openFd("G.ogg")
            val descriptorG1 = assetManager.openFd("G1.ogg")
            val descriptorG2 = assetManager.openFd("G2.ogg")
            val descriptorG3 = assetManager.openFd("G3.ogg")
            val descriptorG4 = assetManager.openFd("G4.ogg")
            // load returns the sample ID at once while decoding continues in the background; no
            // load-complete listener is set, so nothing waits for decoding to finish.
            ab = sp.load(descriptorAbA, 0)
            ab1 = sp.load(descriptorAbA1, 0)
            ab2 = sp.load(descriptorAbA2, 0)
            ab3 = sp.load(descriptorAbA3, 0)
            ab4 = sp.load(descriptorAbA4, 0)
            a = sp.load(descriptorA, 0)
            a1 = sp.load(descriptorA1, 0)
            a2 = sp.load(descriptorA2, 0)
            a3 = sp.load(descriptorA3, 0)
            a4 = sp.load(descriptorA4, 0)
            bb = sp.load(descriptorBbA, 0)
            bb1 = sp.load(descriptorBbA1, 0)
            bb2 = sp.load(descriptorBbA2, 0)
            bb3 = sp.load(descriptorBbA3, 0)
            bb4 = sp.load(descriptorBbA4, 0)
            b = sp.load(descriptorB, 0)
            b1 = sp.load(descriptorB1, 0)
            b2 = sp.load(descriptorB2, 0)
            b3 = sp.load(descriptorB3, 0)
            b4 = sp.load(descriptorB4, 0)
            c = sp.load(descriptorC, 0)
            c1 = sp.load(descriptorC1, 0)
            c2 = sp.load(descriptorC2, 0)
            c3 = sp.load(descriptorC3, 0)
            c4 = sp.load(descriptorC4, 0)
            cs = sp.load(descriptorCsA, 0)
            cs1 = sp.load(descriptorCsA1, 0)
            cs2 = sp.load(descriptorCsA2, 0)
            cs3 = sp.load(descriptorCsA3, 0)
            cs4 = sp.load(descriptorCsA4, 0)
            d = sp.load(descriptorD, 0)
            d1 = sp.load(descriptorD1, 0)
            d2 = sp.load(descriptorD2, 0)
            d3 = sp.load(descriptorD3, 0)
            d4 = sp.load(descriptorD4, 0)
            eb = sp.load(descriptorEbA, 0)
            eb1 = sp.load(descriptorEbA1, 0)
            eb2 = sp.load(descriptorEbA2, 0)
            eb3 = sp.load(descriptorEbA3, 0)
            eb4 = sp.load(descriptorEbA4, 0)
            e = sp.load(descriptorE, 0)
            e1 = sp.load(descriptorE1, 0)
            e2 = sp.load(descriptorE2, 0)
            e3 = sp.load(descriptorE3, 0)
            e4 = sp.load(descriptorE4, 0)
            f = sp.load(descriptorF, 0)
            f1 = sp.load(descriptorF1, 0)
            f2 = sp.load(descriptorF2, 0)
            f3 = sp.load(descriptorF3, 0)
            f4 = sp.load(descriptorF4, 0)
            fs = sp.load(descriptorFsA, 0)
            fs1 = sp.load(descriptorFsA1, 0)
            fs2 = sp.load(descriptorFsA2, 0)
            fs3 = sp.load(descriptorFsA3, 0)
            fs4 = sp.load(descriptorFsA4, 0)
            g = sp.load(descriptorG, 0)
            g1 = sp.load(descriptorG1, 0)
            g2 = sp.load(descriptorG2, 0)
            g3 = sp.load(descriptorG3, 0)
            g4 = sp.load(descriptorG4, 0)
        } catch (e: IOException) {
            // On failure the activity still starts, and the buttons then pass -1 to play.
            Log.e("error", "failed to load sound files")
        }
        // Both buttons must exist in activity_preach; otherwise !! throws at startup.
        next = findViewById<Button>(R.id.nextButton)!!
        roll = findViewById<Button>(R.id.rollButton)!!

        next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Stops the sound from the last roll before any chord starts; until roll has been
                // pressed, nowPlaying is -1.
                sp.stop(nowPlaying)
                //using the chordInterval variable to cycle through the chords
                if (chordInterval > 4) chordInterval = 1
                // Example: with key 4, after four presses chordInterval is 5. The check above
                // wraps it to 1, c1 plays, and chordInterval is left at 2.
                when (selectedKeyID) {
                    0 -> when (chordInterval) {
                        1 -> sp.play(ab1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(ab2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(ab3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(ab4, volume, volume, 0, 0, 1.0f)
                    }
                    1 -> when (chordInterval) {
                        1 -> sp.play(a1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(a2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(a3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(a4, volume, volume, 0, 0, 1.0f)
                    }
                    2 -> when (chordInterval) {
                        1 -> sp.play(bb1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(bb2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(bb3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(bb4, volume, volume, 0, 0, 1.0f)
                    }
                    3 -> when (chordInterval) {
                        1 -> sp.play(b1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(b2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(b3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(b4, volume, volume, 0, 0, 1.0f)
                    }
                    4 -> when (chordInterval) {
                        1 -> sp.play(c1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(c2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(c3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(c4, volume, volume, 0, 0, 1.0f)
                    }
                    5 -> when (chordInterval) {
                        1 -> sp.play(cs1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(cs2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(cs3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(cs4, volume, volume, 0, 0, 1.0f)
                    }
                    6 -> when (chordInterval) {
                        1 -> sp.play(d1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(d2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(d3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(d4, volume, volume, 0, 0, 1.0f)
                    }
                    7 -> when (chordInterval) {
                        1 -> sp.play(eb1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(eb2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(eb3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(eb4, volume, volume, 0, 0, 1.0f)
                    }
                    8 -> when (chordInterval) {
                        1 -> sp.play(e1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(e2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(e3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(e4, volume, volume, 0, 0, 1.0f)
                    }
                    9 -> when (chordInterval) {
                        1 -> sp.play(f1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(f2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(f3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(f4, volume, volume, 0, 0, 1.0f)
                    }
                    10 -> when (chordInterval) {
                        1 -> sp.play(fs1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(fs2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(fs3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(fs4, volume, volume, 0, 0, 1.0f)
                    }
                    11 -> when (chordInterval) {
                        1 -> sp.play(g1, volume, volume, 0, 0, 1.0f)
                        2 -> sp.play(g2, volume, volume, 0, 0, 1.0f)
                        3 -> sp.play(g3, volume, volume, 0, 0, 1.0f)
                        4 -> sp.play(g4, volume, volume, 0, 0, 1.0f)
                    }
                }
                // Advanced after playing, so the value names the chord for the following press; it
                // can reach 5, which the check at the top folds back to 1.
                chordInterval++
            }
        })

        roll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each branch stores the new stream ID so the next button can stop it; a second
                // roll press overwrites the earlier ID, so only the latest roll sound is stopped.
                when (selectedKeyID) {
                    //these IDs are from the Spinner
                    0 -> nowPlaying = sp.play(ab, volume, volume, 0, 0, 1.0f)
                    1 -> nowPlaying = sp.play(a, volume, volume, 0, 0, 1.0f)
                    2 -> nowPlaying = sp.play(bb, volume, volume, 0, 0, 1.0f)
                    3 -> nowPlaying = sp.play(b, volume, volume, 0, 0, 1.0f)
                    4 -> nowPlaying = sp.play(c, volume, volume, 0, 0, 1.0f)
                    5 -> nowPlaying = sp.play(cs, volume, volume, 0, 0, 1.0f)
                    6 -> nowPlaying = sp.play(d, volume, volume, 0, 0, 1.0f)
                    7 -> nowPlaying = sp.play(eb, volume, volume, 0, 0, 1.0f)
                    8 -> nowPlaying = sp.play(e, volume, volume, 0, 0, 1.0f)
                    9 -> nowPlaying = sp.play(f, volume, volume, 0, 0, 1.0f)
                    10 -> nowPlaying = sp.play(fs, volume, volume, 0, 0, 1.0f)
                    11 -> nowPlaying = sp.play(g, volume, volume, 0, 0, 1.0f)
                }
                // Restarts the chord cycle so the following press of the next button plays chord 1
                // of the current key.
                chordInterval = 1
            }
        })
    }

    //Checks that SDK version is correct
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        }
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        }
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        }
    }

    //in-app purchase variables
    lateinit var bp: BillingProcessor

    /**
     * No setup is done here; ownership is read through bp.isPurchased each time the spinner
     * changes.
     */
    override fun onBillingInitialized() {
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Only thanks the user; the unlocked state is read from bp on the following spinner
        // selection, so the key picked before the dialog is not applied here.
        Toast.makeText(this, "Thank you for your purchase.", Toast.LENGTH_SHORT).show()
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The purchase flow started from the dialog returns here; bp consumes its result, and any
        // result it does not handle goes to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (bp != null) {
            bp.release()
        }
        // Releases the pool before the superclass teardown; after this, the sample IDs and
        // nowPlaying no longer refer to anything.
        sp.release()
        super.onDestroy()
    }
}
