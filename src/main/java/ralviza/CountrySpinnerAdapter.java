/*
 * Fills a Spinner with country names and dial codes, and sizes its drop-down list. setup loads the
 * list from DataUtils, picks the entry whose dialCode is "86" (or index 0 if none matches) and
 * attaches this adapter. It then reads the Spinner's private popup through reflection so it can
 * limit the list height to the space below the spinner. The adapter keeps a reference to its
 * spinner because both views read the spinner's current selection. The family flag switches both
 * views to a second set of layouts.
 */
package ralviza;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CountrySpinnerAdapter extends ArrayAdapter<Country> {

    /**
     * This is the same list handed to super, so get(position) here matches the positions the
     * ArrayAdapter reports.
     */
    private ArrayList<Country> countries;
    private Spinner spinner;
    /**
     * Chooses the _family layouts in both views, and in getView it decides whether only the name
     * is written.
     */
    private boolean family;

    public CountrySpinnerAdapter(Context context, Spinner spinner, ArrayList<Country> countries, boolean family) {
        super(context, R.layout.country_spinner_item, countries);
        this.countries = countries;
        this.spinner = spinner;
        this.family = family;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a null convertView inflates a new one, with no
        // parent.
        if (convertView == null) {
            convertView = View.inflate(getContext(), family ? R.layout.country_spinner_layout_family : R.layout.country_spinner_layout, null);
        }

        Country country = countries.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.country_name);
        TextView code = (TextView) convertView.findViewById(R.id.country_code);

        name.setText(country.name);
        code.setText("+" + country.dialCode);
        // The background is set for every row, selected or not, because a recycled view may still
        // carry the selected colour from another position.
        if (spinner.getSelectedItemPosition() == position) {
            convertView.setBackgroundResource(R.color.family_country_spinner_bg_selected);
        } else {
            convertView.setBackgroundResource(R.color.family_country_spinner_bg_normal);
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), family ? R.layout.country_spinner_item_family : R.layout.country_spinner_item, null);
        }

        // The closed spinner always shows spinner.getSelectedItem() rather than the item at
        // position; position only decides the selected state.
        Country country = (Country) spinner.getSelectedItem();
        if (family) {
            TextView code = (TextView) convertView.findViewById(R.id.country_code);
            code.setText(country.name);
        } else {
            TextView name = (TextView) convertView.findViewById(R.id.country_name);
            TextView code = (TextView) convertView.findViewById(R.id.country_code);
            name.setText(country.name);
            code.setText("+" + country.dialCode);
        }

        if (spinner.getSelectedItemPosition() == position) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }

        return convertView;
    }

    /**
     * Cached after the first successful lookup; it stays null when the lookup fails, so each later
     * call tries again.
     */
    private static Field popupField;

    // 通过反射取得 Spinner 的下拉弹窗字段
    private static Field getPopupField() {
        if (popupField == null) {
            try {
                Field field = Spinner.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                popupField = field;
            } catch (NoClassDefFoundError e) {
            } catch (ClassCastException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return popupField;
    }


    public static void setup(final Context context, final Spinner spinner, boolean family, AdapterView.OnItemSelectedListener selectListener) {
        ArrayList<Country> countries = DataUtils.loadCountryCodes(context);
        int defaultSelect = 0;
        // Linear search that stops at the first match; for example, "86" at index 5 gives
        // defaultSelect 5, and no match leaves it at 0.
        for (int i = 0; i < countries.size(); i++) {
            if ("86".equals(countries.get(i).dialCode)) {
                defaultSelect = i;
                break;
            }
        }
        // The adapter is attached before setSelection, which indexes into the adapter's items, and
        // the listener is attached before the default selection is set.
        spinner.setAdapter(new CountrySpinnerAdapter(context, spinner, countries, family));
        spinner.setOnItemSelectedListener(selectListener);
        spinner.setSelection(defaultSelect);
        spinner.setPopupBackgroundResource(R.drawable.family_spinner_bg);
        try {
            // A null field makes get throw NullPointerException, and a popup of another class
            // throws ClassCastException; both are caught, and the popup keeps its default height.
            final ListPopupWindow popupWindow = (ListPopupWindow) getPopupField().get(spinner);
            // Posted so the measurement runs after layout, when getGlobalVisibleRect reports the
            // spinner's on-screen bounds.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    spinner.getGlobalVisibleRect(rect);
                    int height = LightApplication.getInstance().getScreenHeight() - rect.bottom;
                    // Example: a screen height of 1920, rect.bottom of 400 and dpToPx returning
                    // 120 give 1920 − 400 − 120 = 1400 pixels for the list.
                    popupWindow.setHeight((int) (height - DataUtils.dpToPx(context, 40.0F)));
                }
            });
        } catch (NoClassDefFoundError e) {
        } catch (ClassCastException e) {
        } catch (IllegalAccessException e) {
        } catch (NullPointerException e) {
        }
    }
}
