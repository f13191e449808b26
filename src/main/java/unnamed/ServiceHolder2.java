package unnamed;

public final class ServiceHolder2 {

   public final Registry service;

   public ServiceHolder2() {
      // Looked up once, at construction, and kept for the life of the holder.
      final Registry instance = ServiceLocator.load(Registry.class);
      this.service = instance;
   }
}
