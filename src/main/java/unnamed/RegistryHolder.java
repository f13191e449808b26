/*
 * Holds the Registry implementation returned by ServiceLocator.load, looked up once at
 * construction.
 */
package unnamed;

public final class RegistryHolder {

   public final Registry service;

   public RegistryHolder() {
      this.service = ServiceLocator.load(Registry.class);
   }
}
