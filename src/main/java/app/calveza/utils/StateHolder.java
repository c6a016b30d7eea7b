package app.calveza.utils;

import androidx.lifecycle.x_2;

public final class StateHolder {
    public static final StateHolder INSTANCE = new StateHolder();
    public final x_2 loadingState = new x_2();
    public final x_2 errorState = new x_2();
}
