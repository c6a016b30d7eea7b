package callbacks;

/**
 * A panel asks its host to switch from the normal view to multi-view.
 */
public interface PlayerCallback {
    void onMultiViewRequested();
}
