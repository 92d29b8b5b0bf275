final class Config {
    /** Set when the MIDlet resumes from a pause that came while a screen was loading. */
    static boolean exitRequested;
}
