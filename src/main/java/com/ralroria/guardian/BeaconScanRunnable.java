/*
 * Runnable that settles a BeaconScanner scan when run: action 0 calls finishScan on the held
 * scanner, and any other action value calls failScan instead.
 */
package com.ralroria.guardian;

public final class BeaconScanRunnable implements Runnable {
    public final int action;
    public final BeaconScanner scanner;

    public BeaconScanRunnable(BeaconScanner scanner, int action) {
        this.action = action;
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                BeaconScanner.finishScan(this.scanner);
                break;
            default:
                BeaconScanner.failScan(this.scanner);
                break;
        }
    }
}
