/*
 * Frame processor that returns the same FrameData it is given and changes nothing.
 */
package unnamed;

public final class IdentityFrameTransform implements FrameProcessor {
    @Override
    public final FrameData apply(FrameData params) {
        return params;
    }
}
