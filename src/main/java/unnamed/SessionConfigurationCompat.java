/*
 * Holds a camera2 capture-session configuration behind the SessionImpl interface, so callers work
 * the same way on every API level. The constructor picks ApiLevel28Impl on API 28 and later, which
 * builds a platform SessionConfiguration and reads values back from it. Below API 28 it picks
 * LegacySessionImpl, which keeps the executor, outputs, callback and input in its own fields.
 * Output configurations travel as OutputConfigurationWrapper objects: toOutputConfigurations
 * unwraps them for the platform, and ApiLevel28Impl rewraps what the platform returns. equals and
 * hashCode on the outer class delegate to the chosen implementation.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class SessionConfigurationCompat {
    public final SessionImpl implementation;
    public SessionConfigurationCompat(ArrayList<OutputConfigurationWrapper> outputConfigurations, Executor executor,
                           CaptureSessionStateCallback sessionCallback) {
        // SessionConfiguration was added in API 28, so older devices cannot create one and use the
        // field-based implementation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            this.implementation = new LegacySessionImpl(outputConfigurations, executor, sessionCallback);
        } else {
            this.implementation = new ApiLevel28Impl(outputConfigurations, executor, sessionCallback);
        }
    }

    /**
     * Unwraps each wrapper in order into a platform OutputConfiguration; a null element throws
     * NullPointerException when its impl is read.
     */
    public static ArrayList<OutputConfiguration> toOutputConfigurations(List<OutputConfigurationWrapper> outputConfigurationWrappers) {
        ArrayList<OutputConfiguration> outputConfigs = new ArrayList<>(
            outputConfigurationWrappers.size());
        for (OutputConfigurationWrapper outputConfigurationWrapper : outputConfigurationWrappers) {
            outputConfigs.add((OutputConfiguration) outputConfigurationWrapper.impl.getOutputConfiguration());
        }
        return outputConfigs;
    }

    /**
     * Both implementations answer every accessor, but setSessionParameters only has an effect, and
     * getNativeSession only returns a value, on the API 28 path.
     */
    public interface SessionImpl {
        int getSessionType();
        Executor getExecutor();
        void setInputConfiguration(InputConfigurationWrapper inputConfiguration);
        InputConfigurationWrapper getInputConfiguration();
        List<OutputConfigurationWrapper> getOutputConfigurations();
        CameraCaptureSession.StateCallback getStateCallback();
        void setSessionParameters(CaptureRequest sessionParameters);
        Object getNativeSession();
    }

    public static final class ApiLevel28Impl implements SessionImpl {
        public final SessionConfiguration sessionConfiguration;
        public final List<OutputConfigurationWrapper> outputConfigurationWrappers;

        public ApiLevel28Impl(ArrayList<OutputConfigurationWrapper> outputConfigurations,
                       Executor executor, CaptureSessionStateCallback sessionCallback) {
            sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                    SessionConfigurationCompat.toOutputConfigurations(outputConfigurations), executor,
                    sessionCallback);
            // The wrappers are rebuilt from the platform object's own list rather than taken from
            // the caller, so getOutputConfigurations reflects what SessionConfiguration holds;
            // null entries stay null to keep positions aligned.
            List<OutputConfiguration> outputConfigurationList =
                    sessionConfiguration.getOutputConfigurations();
            List<OutputConfigurationWrapper> outputConfigurationWrapperList = new ArrayList<>(
                    outputConfigurationList.size());
            for (OutputConfiguration outputConfiguration : outputConfigurationList) {
                OutputConfigurationWrapper outputConfigurationWrapper;
                if (outputConfiguration == null) {
                    outputConfigurationWrapper = null;
                } else {
                    // pick the wrapper implementation for the running API level
                    int sdk = Build.VERSION.SDK_INT;
                    // SDK 33 and up gets the Api33 impl, 28 to 32 the Api28 impl, 26 and 27 the
                    // Api26 impl, and older levels the base impl. When reached through the outer
                    // constructor the SDK is at least 28, so SDK 30, for example, gives
                    // OutputConfigurationApi28Impl.
                    OutputConfigurationBaseImpl impl = sdk >= Build.VERSION_CODES.TIRAMISU ? new OutputConfigurationApi33Impl(outputConfiguration)
                            : sdk >= Build.VERSION_CODES.P ? new OutputConfigurationApi28Impl(outputConfiguration)
                            : sdk >= Build.VERSION_CODES.O ? new OutputConfigurationApi26Impl(new OutputConfigurationApi26Impl.Params(outputConfiguration))
                            : new OutputConfigurationBaseImpl(new OutputConfigurationBaseImpl.Params(outputConfiguration));
                    outputConfigurationWrapper = new OutputConfigurationWrapper(impl);
                }
                outputConfigurationWrapperList.add(outputConfigurationWrapper);
            }
            outputConfigurationWrappers = Collections.unmodifiableList(outputConfigurationWrapperList);
        }

        @Override
        public final int getSessionType() {
            return sessionConfiguration.getSessionType();
        }

        @Override
        public final Executor getExecutor() {
            return sessionConfiguration.getExecutor();
        }

        @Override
        public final void setInputConfiguration(
                InputConfigurationWrapper inputConfiguration) {
            // A null inputConfiguration throws NullPointerException when its impl is read.
            sessionConfiguration.setInputConfiguration(
                    inputConfiguration.impl.getInputConfiguration());
        }

        @Override
        public final InputConfigurationWrapper getInputConfiguration() {
            return InputConfigurationWrapper.wrap(sessionConfiguration.getInputConfiguration());
        }

        @Override
        public final List<OutputConfigurationWrapper> getOutputConfigurations() {
            return outputConfigurationWrappers;
        }

        @Override
        public final CameraCaptureSession.StateCallback getStateCallback() {
            return sessionConfiguration.getStateCallback();
        }

        @Override
        public final void setSessionParameters(CaptureRequest request) {
            sessionConfiguration.setSessionParameters(request);
        }

        @Override
        public final Object getNativeSession() {
            return sessionConfiguration;
        }

        @Override
        public final boolean equals(Object obj) {
            // Equality is that of the platform SessionConfiguration, and hashCode uses the same
            // object, which keeps the two consistent.
            if (!(obj instanceof ApiLevel28Impl)) return false;
            return Objects.equals(sessionConfiguration, ((ApiLevel28Impl) obj).sessionConfiguration);
        }

        @Override
        public final int hashCode() {
            return sessionConfiguration.hashCode();
        }
    }

    public static final class LegacySessionImpl implements SessionImpl {
        public final Executor executor;
        public InputConfigurationWrapper inputConfiguration = null;
        public final List<OutputConfigurationWrapper> outputConfigurationWrappers;
        public final CameraCaptureSession.StateCallback stateCallback;
        public final int sessionType;

        public LegacySessionImpl(ArrayList<OutputConfigurationWrapper> outputConfigurations,
                          Executor executor, CaptureSessionStateCallback sessionCallback) {
            // The type is always SESSION_REGULAR here, so the high-speed check in
            // setInputConfiguration passes for every instance this constructor builds.
            sessionType = SessionConfiguration.SESSION_REGULAR;
            // Copies the caller's list before wrapping it, so later changes to that ArrayList do
            // not show through.
            outputConfigurationWrappers = Collections.unmodifiableList(
                    new ArrayList<>(outputConfigurations));
            stateCallback = sessionCallback;
            this.executor = executor;
        }

        @Override
        public final int getSessionType() {
            return sessionType;
        }

        @Override
        public final Executor getExecutor() {
            return executor;
        }

        @Override
        public final void setInputConfiguration(InputConfigurationWrapper inputConfiguration) {
            if (sessionType == SessionConfiguration.SESSION_HIGH_SPEED) {
                throw new UnsupportedOperationException("Method not supported for high speed session types");
            }
            this.inputConfiguration = inputConfiguration;
        }

        @Override
        public final InputConfigurationWrapper getInputConfiguration() {
            return inputConfiguration;
        }

        @Override
        public final List<OutputConfigurationWrapper> getOutputConfigurations() {
            return outputConfigurationWrappers;
        }

        @Override
        public final CameraCaptureSession.StateCallback getStateCallback() {
            return stateCallback;
        }

        /**
         * There is no platform object to pass the request to on this path, so it is dropped.
         */
        @Override
        public final void setSessionParameters(CaptureRequest request) {
        }

        @Override
        public final Object getNativeSession() {
            return null;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof LegacySessionImpl)) return false;
            LegacySessionImpl other = (LegacySessionImpl) obj;
            // Compares input and session type first, then outputs pairwise in order, so the same
            // wrappers in a different order are not equal.
            if (!Objects.equals(inputConfiguration, other.inputConfiguration) || sessionType != other.sessionType) {
                return false;
            }
            if (outputConfigurationWrappers.size() != other.outputConfigurationWrappers.size()) {
                return false;
            }
            for (int i = 0; i < outputConfigurationWrappers.size(); i++) {
                if (!outputConfigurationWrappers.get(i).equals(other.outputConfigurationWrappers.get(i))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // (x << 5) - x is 31 * x, with int overflow wrapping. For example, with no outputs the
            // list hash is 1, so outputsHash is 1 ^ 31 = 30. A null input then gives 0 ^ 930 =
            // 930, and SESSION_REGULAR is 0, so the result is 0 ^ 28830 = 28830.
            int outputsHash = outputConfigurationWrappers.hashCode() ^ 31;
            int combinedHash = (inputConfiguration == null ? 0 : inputConfiguration.hashCode()) ^ ((outputsHash << 5) - outputsHash);
            return sessionType ^ ((combinedHash << 5) - combinedHash);
        }
    }
    /**
     * An ApiLevel28Impl never equals a LegacySessionImpl, since each implementation's equals
     * checks for its own class.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof SessionConfigurationCompat)) {
            return false;
        }
        return this.implementation.equals(((SessionConfigurationCompat) obj).implementation);
    }
    public final int hashCode() {
        return this.implementation.hashCode();
    }
}
