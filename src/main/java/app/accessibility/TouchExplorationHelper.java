/*
 * Adapts this code's own touch-exploration listener interface to AccessibilityManager, where each
 * add or remove wraps the listener in a fresh wrapper that forwards state changes to it. The
 * wrapper's equality and hash follow the wrapped listener, so removing through a new wrapper
 * matches the one registered earlier. Null listeners are ignored, and the call reports false.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityManager;

public abstract class TouchExplorationHelper {

  private static final class TouchExplorationListenerWrapper
      implements AccessibilityManager.TouchExplorationStateChangeListener {

    final TouchExplorationListener listener;

    TouchExplorationListenerWrapper(TouchExplorationListener listener) {
      this.listener = listener;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof TouchExplorationListenerWrapper)) return false;
      TouchExplorationListenerWrapper p = (TouchExplorationListenerWrapper) o;
      return this.listener.equals(p.listener);
    }

    public int hashCode() {
      return this.listener.hashCode();
    }

    public void onTouchExplorationStateChanged(boolean enabled) {
      listener.onTouchExplorationStateChanged(enabled);
    }
  }

  public interface TouchExplorationListener {
    void onTouchExplorationStateChanged(boolean enabled);
  }

  public static boolean addListener(AccessibilityManager manager, TouchExplorationListener listener) {
    boolean result = false;
    // A null listener returns false without calling the manager; otherwise the manager's own
    // result is returned.
    if (listener != null) result = manager.addTouchExplorationStateChangeListener(new TouchExplorationListenerWrapper(listener));
    return result;
  }

  public static boolean removeListener(AccessibilityManager manager, TouchExplorationListener listener) {
    boolean result = false;
    if (listener != null) result = manager.removeTouchExplorationStateChangeListener(new TouchExplorationListenerWrapper(listener));
    return result;
  }
}
