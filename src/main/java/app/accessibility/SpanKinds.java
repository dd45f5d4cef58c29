/*
 * Declares empty abstract marker classes, one base kind and seven kinds derived from it, grouped
 * inside an interface; none of them has members or state.
 */
package app.accessibility;

public interface SpanKinds {

  abstract class SpanKind {
  }

  abstract class LabelSpanKind extends SpanKind { }

  abstract class ButtonSpanKind extends SpanKind { }

  abstract class IconSpanKind extends SpanKind { }

  abstract class ImageSpanKind extends SpanKind { }

  abstract class TextSpanKind extends SpanKind { }

  abstract class LinkSpanKind extends SpanKind { }

  abstract class ClickSpanKind extends SpanKind { }

}
