package com.renvivia.praisebreak

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.Spinner
import android.widget.TextView
import com.android.vending.billing.IInAppBillingService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.lang.reflect.Proxy

const val UNLOCK = "com.renvivia.praisebreak.unlockfeatures"
/** Google Play's purchase data for the unlock; the stand-in and the tests sign it with nothing. */
const val UNLOCK_PURCHASE = """{"productId":"$UNLOCK","purchaseToken":"token"}"""

/** What the launcher sends for the app's MAIN/LAUNCHER entries. */
fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().packageName)

/** Starts the screen as the launcher does, from the manifest's MAIN/LAUNCHER entry for it. */
fun <T : Activity> launch(screen: Class<T>): ActivityController<T> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = launcherIntent()
    val entry = app.packageManager.queryIntentActivities(launcher, 0).single { it.activityInfo.name == screen.name }
    return Robolectric.buildActivity(screen, launcher.setClassName(app, entry.activityInfo.name)).setup()
}

/** Picks an item the way a user does, and lets the screen take the selection. */
fun choose(spinner: Spinner, position: Int) {
    spinner.setSelection(position)
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

fun titleOf(dialog: AlertDialog) = dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text

fun click(dialog: AlertDialog, button: Int) {
    dialog.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Without the unlock, picking another item opens the dialog [title], whose positive button asks the
 * billing service for the unlock, and whose cancel puts the first item back without a second dialog.
 */
fun checkUnlockDialog(spinner: Spinner, title: String, asked: List<String>) {
    choose(spinner, 1)
    val dialog = latestDialog()!!
    assertEquals(title, titleOf(dialog))
    click(dialog, DialogInterface.BUTTON_POSITIVE)
    assertEquals(listOf(UNLOCK), asked)

    choose(spinner, 2)
    click(latestDialog()!!, DialogInterface.BUTTON_NEGATIVE)
    assertEquals(0, spinner.selectedItemPosition)
    assertEquals(2, ShadowDialog.getShownDialogs().size)
}

/** Leaving the screen for good unbinds the billing service that its BillingProcessor bound. */
fun checkBillingReleasedOnDestroy(screen: ActivityController<*>) {
    screen.pause().stop().destroy()
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.size)
}

/** Delivers Google Play's result of a purchase of the unlock, unsigned, to the screen. */
fun deliverUnlockPurchase(screen: Activity) {
    val result = Intent().putExtra("INAPP_PURCHASE_DATA", UNLOCK_PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "")
    shadowOf(screen).callOnActivityResult(32459, Activity.RESULT_OK, result)
}

/**
 * The test's own stand-in of Google Play's billing service, bound for the BillingProcessor that a
 * screen creates after this call. It owns the unlock only when asked to, and answers a purchase with a
 * buy intent; the list returned fills with the products that the screen asks to buy.
 */
fun bindBillingStandIn(ownsUnlock: Boolean): List<String> {
    val app = RuntimeEnvironment.getApplication()
    val asked = mutableListOf<String>()
    val binder = Binder()
    val service = Proxy.newProxyInstance(IInAppBillingService::class.java.classLoader, arrayOf(IInAppBillingService::class.java)) { _, method, args ->
        when (method.name) {
            "asBinder" -> binder
            "getPurchases" -> Bundle().apply {
                val owned = if (ownsUnlock && args[2] == "inapp") arrayListOf(UNLOCK_PURCHASE) else arrayListOf()
                putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned)
                putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.map { "" }))
            }
            "getBuyIntent" -> Bundle().apply {
                asked += args[2] as String
                putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
            }
            else -> 0
        }
    } as IInAppBillingService
    binder.attachInterface(service, "com.android.vending.billing.IInAppBillingService")
    // The BillingProcessor reads the owned purchases in an AsyncTask once bound: run it at once, not on a racing thread.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "InAppBillingService"), binder)
    return asked
}
