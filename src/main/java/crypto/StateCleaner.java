/*
 * Empties the primary and secondary caches held in a ConfigWrapper's settings.
 */
package crypto;

public class StateCleaner extends ConfigWrapper
{
 public static void clearState(ConfigWrapper config)
 {
  config.settings.primaryCache.clear();
  config.settings.secondaryCache.clear();
 }
}
