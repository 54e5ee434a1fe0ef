/*
 * Wraps an optional Window.Callback, forwards every window callback to it and absorbs any
 * Exception it throws instead of passing it on. Callbacks that return Boolean or a value go
 * through callWithRetry, and void callbacks go through runWithRetrySimple. Both helpers call the
 * delegate once; on an Exception they sleep 150 ms on the calling thread, call it a second time,
 * and give up quietly if that also fails. A null delegate turns every callback into a no-op that
 * returns false or null. The helpers keep no state, so callbacks need no particular order, and the
 * abstract class can only be instantiated through a subclass.
 */
package app.window

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * SafeWindowCallback - Wrapper defensivo con callWithRetry
 *
 * Reenvía cada llamada al delegate. Si el delegate lanza una excepción,
 * usa callWithRetry/runWithRetrySimple para reintentar la operación una vez
 * tras un pequeño sleep; si el reintento también falla, se devuelve el valor por defecto.
 *
 * @param delegate Window.Callback original
 */
abstract class SafeWindowCallback(
  protected val delegate: Window.Callback?
) : Window.Callback {

  /**
   * Ejecuta 'fn' y en caso de excepción duerme 150 ms e intenta 1 retry.
   */
  private fun <T> callWithRetry(fn: () -> T, default: T): T {
    // If fn throws once and then returns true, the result is true after a 150 ms pause. If it
    // throws twice, default is returned. Only Exception is caught, so an Error still propagates,
    // and the first exception is discarded.
    return try {
      fn()
    } catch (e: Exception) {
      try {
        // Pausa breve y segundo intento (retry)
        Thread.sleep(150L)
        // The same lambda runs again with the same captured arguments, so anything it did before
        // throwing on the first attempt can happen a second time.
        fn()
      } catch (e2: Exception) {
        // Callers pass false or null here, the same value they use when the delegate is null. A
        // failed call therefore looks like a delegate that declined the callback.
        default
      }
    }
  }

  /**
   * Variante para operaciones void que no retornan valor.
   */
  private fun runWithRetrySimple(fn: () -> Unit) {
    try {
      // This follows the same two-attempt pattern without a value. After the second failure the
      // exception is dropped and the method returns normally.
      fn()
    } catch (e: Exception) {
      try {
        Thread.sleep(150L)
        fn()
      } catch (_: Exception) { }
    }
  }

  // ===== Input dispatching =====
  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    // The inner false covers a null delegate and does not throw, so no sleep happens. The outer
    // false is used only after two failed attempts.
    return callWithRetry({ delegate?.dispatchGenericMotionEvent(event) ?: false }, false)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    return callWithRetry({ delegate?.dispatchKeyEvent(event) ?: false }, false)
  }

  override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
    return callWithRetry({ delegate?.dispatchKeyShortcutEvent(event) ?: false }, false)
  }

  // ===== Accessibility / Populate =====
  override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
    return callWithRetry({ delegate?.dispatchPopulateAccessibilityEvent(event) ?: false }, false)
  }

  // ===== Touch / Gestures =====
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // A false result reports the touch event as not consumed by this callback.
    return callWithRetry({ delegate?.dispatchTouchEvent(event) ?: false }, false)
  }

  override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
    return callWithRetry({ delegate?.dispatchTrackballEvent(event) ?: false }, false)
  }

  // ===== Action Mode =====
  override fun onActionModeFinished(mode: ActionMode) {
    // Void hooks like this one end silently whether the delegate succeeds, is null or fails twice.
    runWithRetrySimple({ delegate?.onActionModeFinished(mode) })
  }

  override fun onActionModeStarted(mode: ActionMode) {
    runWithRetrySimple({ delegate?.onActionModeStarted(mode) })
  }

  // ===== Window Attach/Detach =====
  override fun onAttachedToWindow() {
    runWithRetrySimple({ delegate?.onAttachedToWindow() })
  }

  override fun onContentChanged() {
    runWithRetrySimple({ delegate?.onContentChanged() })
  }

  // ===== Panels / Menus =====
  override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
    return callWithRetry({ delegate?.onCreatePanelMenu(featureId, menu) ?: false }, false)
  }

  override fun onCreatePanelView(featureId: Int): View? {
    // The result is null when the delegate is null, returns null, or throws on both attempts.
    return callWithRetry({ delegate?.onCreatePanelView(featureId) }, null)
  }

  override fun onDetachedFromWindow() {
    runWithRetrySimple({ delegate?.onDetachedFromWindow() })
  }

  override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
    return callWithRetry({ delegate?.onMenuItemSelected(featureId, item) ?: false }, false)
  }

  override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
    return callWithRetry({ delegate?.onMenuOpened(featureId, menu) ?: false }, false)
  }

  override fun onPanelClosed(featureId: Int, menu: Menu) {
    runWithRetrySimple({ delegate?.onPanelClosed(featureId, menu) })
  }

  override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
    return callWithRetry({ delegate?.onPreparePanel(featureId, view, menu) ?: false }, false)
  }

  override fun onSearchRequested(): Boolean {
    return callWithRetry({ delegate?.onSearchRequested() ?: false }, false)
  }

  override fun onSearchRequested(searchEvent: SearchEvent): Boolean {
    return callWithRetry({ delegate?.onSearchRequested(searchEvent) ?: false }, false)
  }

  // ===== Window Attributes =====
  override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
    // The attrs object is passed through unchanged to each attempt.
    runWithRetrySimple({ delegate?.onWindowAttributesChanged(attrs) })
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    runWithRetrySimple({ delegate?.onWindowFocusChanged(hasFocus) })
  }

  override fun onWindowStartingActionMode(callback: ActionMode.Callback): ActionMode? {
    // A null result here means no ActionMode was provided, whether the delegate declined or failed
    // twice.
    return callWithRetry({ delegate?.onWindowStartingActionMode(callback) }, null)
  }

  override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
    return callWithRetry({ delegate?.onWindowStartingActionMode(callback, type) }, null)
  }
}
