/**
 * Two start callbacks, one carrying a FlagItem.
 */
public interface LifecycleHook {
  void onStart();
  void onStart(FlagItem flag);
}
