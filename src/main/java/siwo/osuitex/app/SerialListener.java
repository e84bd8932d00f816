package siwo.osuitex.app;

/**
 * callback interface for communication with service
 */
interface SerialListener {
    /**
     * Connect errors and later I/O errors arrive through separate callbacks.
     */
    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialIoError      (Exception e);
}
