/**
 * Callbacks for a controller link being made and ending; the FlagItem tells whether it was lost.
 */
public interface LifecycleHook {
  void onConnected();
  void onDisconnected(FlagItem end);
}
