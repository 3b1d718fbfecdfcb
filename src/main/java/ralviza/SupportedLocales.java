package ralviza;

import java.util.Locale;

/**
 * The languages the app's texts come in, matched against the system locale by
 * LightApplication.updateLanguage.
 */
public final class SupportedLocales {

    public static final Locale[] locales = {
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
            Locale.ENGLISH
    };

    private SupportedLocales() {
    }
}
