/*
 * Tests PreachActivity's key rolls and chords through RecordingSoundPool, a SoundPool shadow that
 * records what the screen loads, plays and stops. load() finds which .ogg asset a descriptor opens
 * by its start offset and returns sound ids from 1 in load order. _play() turns a sound id into a
 * name and a new stream id, which counts up from 1, and stop() logs the name of the stream it is
 * given. sounds() reaches this shadow through the screen's sp field, so each test reads loaded and
 * events straight off it.
 */
package com.renvivia.praisebreak

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast

/** The host's SoundPool, which records each sound by the asset it was loaded from, and each play and stop. */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    /**
     * Asset names in load order; a sound's id is its index here plus one.
     */
    val loaded = mutableListOf<String>()
    /**
     * Each played sound's name and each "stop <name>", in call order; the tests compare the whole
     * list.
     */
    val events = mutableListOf<String>()
    /**
     * The sound played on each stream; a stream's id is its index plus one.
     */
    private val streams = mutableListOf<String>()

    @Implementation
    fun load(afd: AssetFileDescriptor, priority: Int): Int {
        val assets = RuntimeEnvironment.getApplication().assets
        // single fails the test unless exactly one .ogg asset starts where the loaded descriptor
        // does.
        loaded += assets.list("")!!.single { it.endsWith(".ogg") && assets.openFd(it).use { fd -> fd.startOffset == afd.startOffset } }
        return loaded.size
    }

    @Implementation
    override fun _play(soundID: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        // soundID - 1 undoes the 1-based ids that load returns.
        streams += loaded[soundID - 1]
        events += streams.last()
        return streams.size
    }

    @Implementation
    fun stop(streamID: Int) {
        // A stream id this pool never returned is logged as "stop nothing".
        events += "stop " + streams.getOrElse(streamID - 1) { "nothing" }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSoundPool::class])
class PreachActivityTest {
    /**
     * Twelve keys, each with five sounds: <key>.ogg and <key>1.ogg to <key>4.ogg, so launch loads
     * 60.
     */
    private val keys = listOf("Ab", "A", "Bb", "B", "C", "C#", "D", "Eb", "E", "F", "F#", "G")

    private fun sounds(screen: PreachActivity) = Shadow.extract<RecordingSoundPool>(screen.sp)
    private fun spinner(screen: PreachActivity) = screen.findViewById<Spinner>(R.id.preachSpinner)!!

    @Test
    fun opensWithTheKeysAndLoadsEverySound() {
        val screen = launch(PreachActivity::class.java).get()
        val spinner = spinner(screen)
        assertEquals(keys, (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals("Ab", spinner.selectedItem)
        // Sorted on both sides, so the test does not depend on the order of loading.
        assertEquals(keys.flatMap { key -> listOf("", "1", "2", "3", "4").map { "$key$it.ogg" } }.sorted(), sounds(screen).loaded.sorted())
    }

    @Test
    fun rollPlaysTheKeysRollAndNextCyclesItsChords() {
        val screen = launch(PreachActivity::class.java).get()
        screen.roll.performClick()
        repeat(5) { screen.next.performClick() }
        screen.roll.performClick()
        screen.next.performClick()
        // Each next logs "stop Ab.ogg" and then the next chord, Ab1 to Ab4 and back to Ab1 on the
        // fifth. A new roll plays Ab.ogg with no stop before it, and the following next starts
        // again at Ab1.
        assertEquals(listOf("Ab.ogg", "stop Ab.ogg", "Ab1.ogg", "stop Ab.ogg", "Ab2.ogg", "stop Ab.ogg", "Ab3.ogg",
                "stop Ab.ogg", "Ab4.ogg", "stop Ab.ogg", "Ab1.ogg", "Ab.ogg", "stop Ab.ogg", "Ab1.ogg"), sounds(screen).events)
    }

    @Test
    fun ownedUnlockLetsAnotherKeyBePlayed() {
        bindBillingStandIn(ownsUnlock = true)
        val screen = launch(PreachActivity::class.java).get()
        // Position 5 is C#.
        choose(spinner(screen), 5)
        assertNull(latestDialog())
        screen.roll.performClick()
        screen.next.performClick()
        assertEquals(listOf("C#.ogg", "stop C#.ogg", "C#1.ogg"), sounds(screen).events)
    }

    @Test
    fun anotherKeyWithoutTheUnlockAsksToBuyIt() {
        val asked = bindBillingStandIn(ownsUnlock = false)
        val screen = launch(PreachActivity::class.java).get()
        checkUnlockDialog(spinner(screen), "Unlock All Keys", asked)
        screen.roll.performClick()
        // The refused dialog leaves the key on Ab, so roll plays Ab.ogg.
        assertEquals(listOf("Ab.ogg"), sounds(screen).events)
    }

    @Test
    fun acceptedPurchaseThanksAndUnlocks() {
        val controller = launch(PreachActivity::class.java).pause() // the purchase window comes over the screen
        val screen = controller.get()
        deliverUnlockPurchase(screen)
        controller.resume()
        // The thank-you toast is checked only after resume.
        assertEquals("Thank you for your purchase.", ShadowToast.getTextOfLatestToast())
        // Position 2 is Bb; once bought, it opens no dialog.
        choose(spinner(screen), 2)
        assertNull(latestDialog())
        screen.roll.performClick()
        assertEquals(listOf("Bb.ogg"), sounds(screen).events)
    }

    @Test
    fun releasesBillingOnDestroy() {
        bindBillingStandIn(ownsUnlock = false)
        checkBillingReleasedOnDestroy(launch(PreachActivity::class.java))
    }
}
