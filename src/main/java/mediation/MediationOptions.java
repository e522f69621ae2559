/*
 * Request options: item cap, test mode, mute setting and a keyword set.
 */
package mediation;

import java.util.Set;

public interface MediationOptions {
  int getMaxItems();
  boolean isTesting();
  boolean isMuted();
  Set getKeywords();
}
