/*
 * Fetches the SystemService from the given locator once, at construction, and keeps it in a final
 * field.
 */
package unnamed;

public final class ServiceHolder {
    public final SystemService service;

    public ServiceHolder(ServiceLocator serviceLocator) {
        this.service = (SystemService) serviceLocator.get(SystemService.class);
    }
}
