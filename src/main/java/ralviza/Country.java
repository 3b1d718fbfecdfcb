/*
 * Holds a country's name, dial code and country code, and orders countries by name with a Collator
 * for the application's locale, so sorting follows that locale's alphabet rules. compareTo casts
 * its argument, so a non-Country throws ClassCastException.
 */
package ralviza;

import android.support.annotation.Nullable;

import com.evdenor.light.LightApplication;

import java.text.Collator;
import java.util.Locale;

public class Country implements Comparable{
    public String name;
    public String dialCode; // country dialcode
    public String countryCode;

    @Override
    public int compareTo(@Nullable Object another) {
        return compareByName((Country)another);
    }

    @Override
    public String toString() {
        return "Country Name: " + name + ", Dial Country Code: " + dialCode +
                ", Country Code: " + countryCode;
    }

    public int compareByName(@Nullable Country another) {
        // A null argument sorts after this country.
        if(null==another) return -1;
        Locale current = LightApplication.getLocale(LightApplication.getInstance());
        return Collator.getInstance(current).compare(name, another.name);
    }
}
