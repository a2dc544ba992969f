/*
 * Runnable that performs one ButtonLink step on the held link, chosen by action: 0 connects, 1
 * closes, and 2 and 3 deliver press and release.
 */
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
        switch (this.action) {
            case 0:
                ButtonLink.connect(this.link);
                break;
            case 1:
                ButtonLink.close(this.link);
                break;
            case 2:
                ButtonLink.onPress(this.link);
                break;
            case 3:
                ButtonLink.onRelease(this.link);
                break;
            // Every value outside 0 to 3 lands here, so an unknown code is treated as a long
            // press.
            default:
                ButtonLink.onLongPress(this.link);
                break;
        }
    }
}
