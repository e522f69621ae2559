/*
 * Read-only transition description: id, items, entry transition, property changes, and
 * Expression-valued start delay, interpolator, alpha and duration.
 */
package elbelix;

import com.yandex.div.json.expressions.Expression;

import java.util.List;

public interface TransitionTemplate {
  String getId();
  List getItems();
  TransitionIn getTransitionIn();
  Expression getStartDelay();
  Expression getInterpolator();
  List getPropertyChanges();
  Expression getAlpha();
  Expression getDuration();
}
