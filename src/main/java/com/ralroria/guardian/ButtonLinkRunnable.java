package com.ralroria.guardian;

public final class ButtonLinkRunnable implements Runnable {
    public final int action;
    public final ButtonLink link;

    public ButtonLinkRunnable(ButtonLink link, int action) {
        this.action = action;
        this.link = link;
    }

    @Override
    public final void run() {
        // Actions 0 to 3 are named; any other value runs the long-press handler.
        switch (this.action) {
            case 0:
                ButtonLink.connect(this.link);
                break;
            case 1:
                ButtonLink.close(this.link);
                break;
            case 2:
                ButtonLink$callback$1.onPress(this.link);
                break;
            case 3:
                ButtonLink$callback$1.onRelease(this.link);
                break;
            default:
                ButtonLink$callback$1.onLongPress(this.link);
                break;
        }
    }
}
