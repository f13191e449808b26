/*
 * Wraps a platform OutputConfiguration and a physical camera id inside a Params holder, which the
 * base class keeps as outputConfig. Surface calls unwrap the OutputConfiguration and delegate to
 * it. The physical camera id is held only in Params and is not passed to the platform object.
 */
package unnamed;

import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

import java.util.Objects;

public class OutputConfigurationApi26Impl extends OutputConfigurationBaseImpl {

    public static final class Params {

        public final OutputConfiguration outputConfiguration;
        public String physicalCameraId;

        public Params(OutputConfiguration outputConfiguration) {
            this.outputConfiguration = outputConfiguration;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Params)) {
                return false;
            }
            Params params = (Params) o;
            return Objects.equals(outputConfiguration, params.outputConfiguration)
                    && Objects.equals(physicalCameraId, params.physicalCameraId);
        }

        @Override
        public final int hashCode() {
            // The hash is 31 times (config hash XOR 31), then XOR the id's hash or 0. For example,
            // config hash 0 and a null id give 31 * 31 = 961. Equal Params therefore hash equally.
            int hash = outputConfiguration.hashCode() ^ 31;
            return ((hash << 5) - hash) ^ (physicalCameraId == null ? 0 : physicalCameraId.hashCode());
        }
    }

    public OutputConfigurationApi26Impl(int surfaceGroupId, Surface surface) {
        // Creates a new platform configuration for the surface in the given surface group.
        super(new Params(new OutputConfiguration(surfaceGroupId, surface)));
    }

    /**
     * The wrapped object must be a Params for the getters and setters below to work.
     */
    public OutputConfigurationApi26Impl(Object outputConfiguration) {
        super(outputConfiguration);
    }

    @Override
    public String getPhysicalCameraId() {
        // The cast has no check, so a non-Params outputConfig throws ClassCastException here and
        // in the setter, unlike getOutputConfiguration.
        return ((Params) outputConfig).physicalCameraId;
    }

    @Override
    public void setPhysicalCameraId(String physicalCameraId) {
        ((Params) outputConfig).physicalCameraId = physicalCameraId;
    }

    @Override
    public Object getOutputConfiguration() {
        ResourceUtils.checkArgument(outputConfig instanceof Params);
        return ((Params) outputConfig).outputConfiguration;
    }

    @Override
    public final void addSurface(Surface surface) {
        ((OutputConfiguration) getOutputConfiguration()).addSurface(surface);
    }

    @Override
    public final void enableSurfaceSharing() {
        ((OutputConfiguration) getOutputConfiguration()).enableSurfaceSharing();
    }

    @Override
    public final boolean isSurfaceSharingEnabled() {
        throw new AssertionError("isSurfaceSharingEnabled() should not be called on API >= 26");
    }
}
