package qrmodule;

import qrcode.QrCodeGenerator;

/** Entry point of the on-demand "QRScanner" module; DynamicModules holds it once installed. */
public abstract class QrCodeModule implements QrCodeGenerator {
}
