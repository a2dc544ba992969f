package com.ralroria.guardian;

/**
 * Result callback. Action 0 hands the result to the alerts handler, and any other value hands it
 * to the place handler.
 */
public final class MainActivityCallback implements u0.e {
    public final int action;
    public final i1.l_2 callback;

    public MainActivityCallback(i1.l_2 callback, int action) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void b(Object result) {
        switch (this.action) {
            case 0:
                MainActivity.onAlertsReceived(this.callback, result);
                break;
            default:
                MainActivity.invokeOnPlace(this.callback, result);
                break;
        }
    }
}
