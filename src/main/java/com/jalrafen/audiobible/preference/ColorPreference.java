package com.jalrafen.audiobible.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.widget.CircleView;

/**
 * A settings row that shows the colour stored under its key as a swatch. It stores nothing
 * itself: a picker screen changes the colour, and refreshValue shows the new one.
 */
@SuppressWarnings("deprecation")
public class ColorPreference extends Preference
{
    public ColorPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_color_widget);
        setPersistent(false);
    }

    public void refreshValue()
    {
        notifyChanged();
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        CircleView swatch = view.findViewById(R.id.color_preference_swatch);
        if (swatch != null) {
            swatch.setBackgroundColor(UserSettings.getInt(getKey()));
            swatch.setAlpha(isEnabled() ? 1f : 0.4f);
        }
    }
}
