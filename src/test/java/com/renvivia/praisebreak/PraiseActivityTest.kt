/*
 * Tests PraiseActivity's song player under Robolectric. host() makes every MediaPlayer's media
 * last ten seconds, names each asset's data source by its start offset, and collects every player
 * the screen creates. song() maps a player back to its song by comparing that offset with each
 * song asset's. heard() reports the started players with their positions, and replaced() reports
 * the states of all but the newest player. The tests drive the screen through its buttons, spinner
 * and lifecycle, and drive billing through Host's bindBillingStandIn, checkUnlockDialog and
 * deliverUnlockPurchase.
 */
package com.renvivia.praisebreak

import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PraiseActivityTest {
    /**
     * Filled in creation order by the create listener in host(), so last() is always the screen's
     * newest player.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * The spinner's items in order; song() also opens each one as "<name>.mp3" from the assets.
     */
    private val songs = listOf("Praise Break", "Shout", "Victory")

    /** The host's media: every song plays for ten seconds, and each player is told by its asset. */
    @Before
    fun host() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        // Each asset descriptor becomes a data source named only by its start offset, and that
        // name is what song() compares.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    /**
     * single fails the test unless exactly one song's asset starts at the player's offset.
     */
    private fun song(player: ShadowMediaPlayer) = songs.single {
        RuntimeEnvironment.getApplication().assets.openFd("$it.mp3").use { fd -> player.dataSource == DataSource.toDataSource("asset at ${fd.startOffset}") }
    }

    /** Each song that can be heard now, with its position in milliseconds. */
    private fun heard() = players.filter { it.state == State.STARTED }.map { song(it) to it.currentPositionRaw }

    private fun spinner(screen: PraiseActivity) = screen.findViewById<Spinner>(R.id.praiseSpinner)!!
    private fun play(screen: PraiseActivity) = screen.findViewById<TextView>(R.id.playButton)!!.performClick()
    private fun stop(screen: PraiseActivity) = screen.findViewById<TextView>(R.id.stopButton)!!.performClick()
    /**
     * Advances the main looper's clock, and a started player's position moves by the same amount:
     * listen(500) takes it from 0 to 500.
     */
    private fun listen(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
    /** The states of the players that the screen has replaced. */
    private fun replaced() = players.dropLast(1).map { it.state }.distinct()

    @Test
    fun opensWithTheSongsAndPreparesTheFirst() {
        val spinner = spinner(launch(PraiseActivity::class.java).get())
        assertEquals(songs, (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals("Praise Break", spinner.selectedItem)
        // Launching already prepares a player for the first song but does not start it.
        assertEquals("Praise Break" to State.PREPARED, players.last().let { song(it) to it.state })
    }

    @Test
    fun playPlaysAndPlayAgainStartsOver() {
        val screen = launch(PraiseActivity::class.java).get()
        play(screen)
        listen(500)
        assertEquals(listOf("Praise Break" to 500), heard())
        play(screen)
        // A second play starts a new player from 0 and ends the first one, so replaced() gives
        // END.
        assertEquals(listOf("Praise Break" to 0), heard())
        assertEquals(listOf(State.END), replaced())
    }

    @Test
    fun stopStopsAndTheNextPlayStartsFromTheBeginning() {
        val screen = launch(PraiseActivity::class.java).get()
        play(screen)
        listen(500)
        stop(screen)
        // Stop leaves no player started and ends the one that played, and the next play starts a
        // new player from 0.
        assertEquals(emptyList<Any>(), heard())
        assertEquals(listOf(State.END), replaced())
        play(screen)
        assertEquals(listOf("Praise Break" to 0), heard())
    }

    @Test
    fun ownedUnlockLetsAnotherSongBeChosen() {
        bindBillingStandIn(ownsUnlock = true)
        val screen = launch(PraiseActivity::class.java).get()
        play(screen)
        // With the unlock owned, choosing Shout opens no dialog, prepares a new player for it and
        // ends the one that was playing.
        choose(spinner(screen), 1)
        assertNull(latestDialog())
        assertEquals("Shout" to State.PREPARED, players.last().let { song(it) to it.state })
        assertEquals(emptyList<Any>(), heard())
        assertEquals(listOf(State.END), replaced())
        play(screen)
        assertEquals(listOf("Shout" to 0), heard())
    }

    @Test
    fun anotherSongWithoutTheUnlockAsksToBuyIt() {
        val asked = bindBillingStandIn(ownsUnlock = false)
        val screen = launch(PraiseActivity::class.java).get()
        checkUnlockDialog(spinner(screen), "Unlock All Songs", asked)
        // checkUnlockDialog leaves the spinner on its first item, so play still gives Praise
        // Break.
        play(screen)
        assertEquals(listOf("Praise Break" to 0), heard())
    }

    @Test
    fun unsignedPurchaseIsRefusedUnderTheLicenceKey() {
        val screen = launch(PraiseActivity::class.java).get()
        // No billing service is bound in this test, and the purchase comes unsigned: no thank-you
        // toast appears, and choosing another song still opens the unlock dialog.
        deliverUnlockPurchase(screen)
        assertEquals(0, ShadowToast.shownToastCount())
        choose(spinner(screen), 1)
        assertEquals("Unlock All Songs", titleOf(latestDialog()!!))
    }

    @Test
    fun playAndChoosingWorkAfterLeavingAndComingBackAndBillingIsReleasedAtTheEnd() {
        bindBillingStandIn(ownsUnlock = false)
        val controller = launch(PraiseActivity::class.java)
        // A pause and resume straight after launch must leave play working.
        controller.pause().resume()
        play(controller.get())
        assertEquals(listOf("Praise Break" to 0), heard())
        choose(spinner(controller.get()), 1)
        assertEquals("Unlock All Songs", titleOf(latestDialog()!!))
        // After a full stop and restart, with the unlock dialog shown but never answered, play
        // still gives Praise Break from 0.
        controller.pause().stop().start().resume()
        play(controller.get())
        assertEquals(listOf("Praise Break" to 0), heard())
        checkBillingReleasedOnDestroy(controller)
    }
}
