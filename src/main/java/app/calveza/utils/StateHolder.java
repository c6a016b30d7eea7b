/*
 * A process-wide singleton that holds two untyped LiveData values: group names and an augmented
 * playlist.
 */
package app.calveza.utils;

import androidx.lifecycle.MutableLiveData;

public final class StateHolder {
    public static final StateHolder INSTANCE = new StateHolder();
    public final MutableLiveData groupNames = new MutableLiveData();
    public final MutableLiveData augmentedPlaylist = new MutableLiveData();
}
