package siwo.osuitex.app;

/**
 * GLOBAL CONSTANT DECLARATIONS
 */

class Constants {
  
    // Notification channel and Intent identifiers

    final static String NOTIFICATION_CHANNEL = "siwo.osuitex.app.Channel";

    /**
     * Must equal MainActivity's fully qualified class name.
     */
    final static String INTENT_CLASS_MAIN_ACTIVITY = "siwo.osuitex.app.MainActivity";

    final static String INTENT_ACTION_DISCONNECT = "siwo.osuitex.app.Disconnect";

    // Notifications identifiers

    final static int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    // Prevent instance creation

    private Constants() {

    }
    
}
