package w.z;

/**
 * Holds the key of the app's encrypted remote data. The key is not part of this source (it stays
 * hidden), so it reads as empty and encrypted data cannot be opened.
 */
public final class RemoteDataKey {
    public String getKey() {
        return "";
    }
}
