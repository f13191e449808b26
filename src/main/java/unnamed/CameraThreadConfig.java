/*
 * Immutable value holding the executor that camera work runs on and the Handler used for
 * scheduling, both required to be non-null. Equality and hashing use only these two values. The
 * other side is read through the ThreadConfigBase getters, so an instance can compare equal to any
 * ThreadConfigBase implementation that holds the same pair.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class CameraThreadConfig extends ThreadConfigBase
{
    public final Executor cameraExecutor;
    public final Handler schedulerHandler;

    public CameraThreadConfig(Executor executor, Handler handler)
    {
        // Rejecting null here lets equals, hashCode and toString call methods on both fields
        // without checks.
        if(executor == null) throw new NullPointerException("Null cameraExecutor");
        cameraExecutor = executor;
        if(handler == null) throw new NullPointerException("Null schedulerHandler");
        schedulerHandler = handler;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        if(obj instanceof ThreadConfigBase)
        {
            ThreadConfigBase other = (ThreadConfigBase)obj;
            return cameraExecutor.equals(other.getCameraExecutor()) && schedulerHandler.equals(other.getSchedulerHandler());
        } else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        int h = 1;
        // 0xf4243 is 1000003 in hex; multiplying before each xor makes the hash depend on field
        // order as well as on the values.
        h *= 0xf4243;
        h ^= cameraExecutor.hashCode();
        h *= 1000003;
        h ^= schedulerHandler.hashCode();
        return h;
    }

    @Override
    public final Executor getCameraExecutor()
    {
        return cameraExecutor;
    }

    @Override
    public final Handler getSchedulerHandler()
    {
        return schedulerHandler;
    }

    @Override
    public final String toString()
    {
        return (new StringBuilder()).append("CameraThreadConfig{cameraExecutor=").append(cameraExecutor).append(", schedulerHandler=").append(schedulerHandler).append("}").toString();
    }
}
