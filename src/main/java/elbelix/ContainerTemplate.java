/*
 * Read-only description of a container element: size, alignment, paddings, border, transform,
 * spans, separators, layout mode, focus and accessibility, plus lists of animators, actions,
 * variables, tooltips and transitions. Visibility, spans, clipping, reuse and scroll flags are
 * Expression values, and every list getter returns a raw, untyped List.
 */
package elbelix;

import com.yandex.div.json.expressions.Expression;

import java.util.List;

public interface ContainerTemplate {
  List getAnimators();
  Border getBorder();
  List getDisappearActions();
  Aspect getAspect();
  Expression getClipToBounds();
  List getFunctions();
  Alignment getAlignmentHorizontal();
  List getBackground();
  List getExtensions();
  Size getHeight();
  String getId();

  Expression getVisibility();
  Size getWidth();
  Expression getRowSpan();
  Alignment getAlignmentVertical();
  List getVariables();
  List getVariableTriggers();
  Expression getColumnSpan();
  Focus getFocus();
  Expression getReuseId();

  List getOnVariableChanges();
  List getOnAppear();
  LayoutMode getLayoutMode();
  List getTooltips();
  Expression getRestrictParentScroll();
  Separator getSeparator();
  List getTransitionChange();
  Separator getLineSeparator();
  Expression getReusable();
  Paddings getPaddings();
  Transform getTransform();
  Accessibility getAccessibility();
}
