/*
 * Read-only view of an action: target state, log payload, tag, and expression-valued trigger,
 * condition, scope, URL and enabled flag.
 */
package elbelix;

import com.yandex.div.json.expressions.Expression;

import org.json.JSONObject;

public interface ActionTemplate {
  TargetState getTargetState();
  JSONObject getLogPayload();
  String getTag();
  Expression getTrigger();
  Expression getCondition();
  Expression getScope();
  Expression getUrl();
  Expression isEnabled();
  Action getAction();
}
