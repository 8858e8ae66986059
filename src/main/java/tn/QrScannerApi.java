package tn;

import app.qrscanner.QrScanner;

/** The key a QR scanner module registers under in ModuleManager (see ModuleManager.registerModule). */
public interface QrScannerApi extends QrScanner {
}
