package app.quanovik;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.quanovik";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 71;
    public static final String VERSION_NAME = "2.0.0-71";
    public static final String DISTRIBUTION = "direct";
    public static final boolean DEBUG = false;
    // The system property quanovik.backend points a run at another backend (the stubs/ one on this machine).
    public static final String BACKEND_URL = System.getProperty("quanovik.backend", "https://api.voice-backend.example");
}
