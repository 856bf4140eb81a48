package unnamed;

/** Receives DRM session events. */
public interface DrmEventDispatcher {
}
