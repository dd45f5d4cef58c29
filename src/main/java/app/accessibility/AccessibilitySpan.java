/*
 * A clickable text span that, when tapped, asks its host accessibility node to run a fixed action
 * id, passing the span's own id in the action arguments.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilitySpan extends ClickableSpan {

  private final int actionId;
  private final int spanId;
  private final AccessibilityNodeInfoCompat host;


  public AccessibilitySpan(int spanId, AccessibilityNodeInfoCompat host, int actionId) {
    this.spanId = spanId;
    this.host = host;
    this.actionId = actionId;
  }

  @Override
  public void onClick(View view) {
    Bundle arguments = new Bundle();
    // The id under this key lets whoever handles the action tell which span on the host was
    // tapped.
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
    this.host.performAction(actionId, arguments);
  }
}
