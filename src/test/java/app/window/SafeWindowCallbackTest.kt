/*
 * Tests, under Robolectric, that a window callback wrapped in SafeWindowCallback passes each call
 * on to the activity it wraps and copes with failures. RecordingActivity is the wrapped callback:
 * it logs each call's arguments in calls and throws when told to. install builds the activity,
 * wraps its window callback and clears the log. Each test sets throwsLeft, fault, answer or panel,
 * calls the wrapper directly or through the decor view, and then compares calls with the expected
 * argument lists.
 */
package app.window

import android.app.Activity
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeWindowCallbackTest {

  /** The window's original callback: records each call's arguments and throws [fault] [throwsLeft] times. */
  class RecordingActivity : Activity() {
    val calls = mutableListOf<List<Any?>>()
    var throwsLeft = 0
    var fault: Throwable = IllegalStateException("delegate failed")
    var answer = true
    var panel: View? = null

    /**
     * The arguments are logged before throwsLeft is checked, so a call that throws still shows in
     * calls. Each throw uses up one count: with throwsLeft = 2 the first two calls fail and the
     * third returns result.
     */
    private fun <T> record(result: T, vararg args: Any?): T {
      calls += args.toList()
      if (throwsLeft > 0) {
        throwsLeft--
        throw fault
      }
      return result
    }

    override fun dispatchKeyEvent(event: KeyEvent) = record(answer, event)
    override fun dispatchTouchEvent(event: MotionEvent) = record(answer, event)
    override fun onCreatePanelView(featureId: Int) = record(panel, featureId)
    override fun onWindowFocusChanged(hasFocus: Boolean) = record(Unit, hasFocus)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
      record(null, callback, type)
  }

  private val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)

  private fun install(): Pair<RecordingActivity, Window.Callback> {
    val activity = newActivity()
    // The wrapper replaces the window's callback, so events dispatched through the decor view pass
    // through it on their way to the activity.
    activity.window.callback = object : SafeWindowCallback(activity.window.callback) {}
    // Clearing drops any calls logged while setup() drove the lifecycle, so each test sees only
    // its own calls.
    activity.calls.clear()
    return activity to activity.window.callback
  }

  private fun newActivity() = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()

  @Test
  fun keyEventDispatchedByTheWindowReachesTheActivityThroughTheWrapper() {
    val (activity, _) = install()

    assertTrue(activity.window.decorView.dispatchKeyEvent(key))
    assertEquals(listOf(listOf(key)), activity.calls)
  }

  @Test
  fun everyKindOfCallIsForwardedWithItsArgumentsAndAnswer() {
    val (activity, wrapper) = install()
    // Setting answer to false shows that the wrapper returns the delegate's answer and not a fixed
    // true.
    activity.answer = false
    val touch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 2f, 0)
    val modeCallback = object : ActionMode.Callback {
      override fun onCreateActionMode(mode: ActionMode, menu: Menu) = false
      override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
      override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
      override fun onDestroyActionMode(mode: ActionMode) {}
    }

    assertFalse(activity.window.decorView.dispatchTouchEvent(touch))
    assertNull(wrapper.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL))
    wrapper.onWindowFocusChanged(true)
    assertNull(wrapper.onWindowStartingActionMode(modeCallback, ActionMode.TYPE_FLOATING))

    assertEquals(
      listOf(listOf(touch), listOf(Window.FEATURE_OPTIONS_PANEL), listOf(true), listOf(modeCallback, ActionMode.TYPE_FLOATING)),
      activity.calls
    )
  }

  @Test
  fun aCallThatThrowsOnceIsMadeAgainAndTheSecondAnswerReturned() {
    val (activity, wrapper) = install()

    // One throw makes the first attempt fail and the retry return true, so key is logged twice.
    activity.throwsLeft = 1
    assertTrue(wrapper.dispatchKeyEvent(key))
    activity.throwsLeft = 1
    wrapper.onWindowFocusChanged(false)

    assertEquals(listOf(listOf(key), listOf(key), listOf(false), listOf(false)), activity.calls)
  }

  @Test
  fun whenBothAttemptsThrowTheDefaultIsAnsweredButAnErrorPropagates() {
    val (activity, wrapper) = install()
    activity.panel = View(activity)

    // Both attempts fail, so dispatch must answer false and onCreatePanelView must answer null
    // even though panel is set. This shows the default is used in place of the delegate's value.
    activity.throwsLeft = 2
    assertFalse(wrapper.dispatchKeyEvent(key))
    activity.throwsLeft = 2
    assertNull(wrapper.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL))
    activity.throwsLeft = 2
    wrapper.onWindowFocusChanged(true)

    // An Error, unlike the IllegalStateException used above, is expected to escape the wrapper.
    activity.throwsLeft = 1
    activity.fault = Error("fatal")
    assertThrows(Error::class.java) { wrapper.dispatchKeyEvent(key) }
  }

  @Test
  fun withoutAnOriginalCallbackEachCallAnswersFalseOrNull() {
    val activity = newActivity()
    // With no original callback, each call must answer false or null without throwing. For
    // onWindowFocusChanged, returning normally is the only check.
    activity.window.callback = object : SafeWindowCallback(null) {}
    val wrapper = activity.window.callback

    assertFalse(wrapper.dispatchKeyEvent(key))
    assertNull(wrapper.onCreatePanelView(Window.FEATURE_OPTIONS_PANEL))
    wrapper.onWindowFocusChanged(true)
  }
}
