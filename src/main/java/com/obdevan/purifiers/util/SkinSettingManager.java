/*
 * Chooses and applies one of three air-quality looks, each a background drawable plus a text
 * color, by an index kept under "skin_type" in the "skinSetting" preferences. setSkinType persists
 * the index, and getCurrentSkinRes and getCurrentSkinColorRes map it into two parallel arrays.
 * Each toggle method persists an index and then repaints air_bg and three text views. toggleSkins
 * is the only method that sets valueCurrent; the three mode toggles record their flag and reapply
 * that last value. initSkins instead paints the stored skin onto the window background.
 */
package com.obdevan.purifiers.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdevan.purifiers.R;

public class SkinSettingManager {
    public static final String SKIN_PREF = "skinSetting";

    /**
     * Indices 0, 1 and 2 line up with skinResourcesColor, so one stored index selects both a
     * background and its matching color.
     */
    private int[] skinResources = { R.drawable.activity_air_opt_bg, R.drawable.activity_air_good_bg, R.drawable.activity_air_bad_bg };

    private int[] skinResourcesColor = { R.color.statue_you, R.color.statue_liang, R.color.statue_cha };

    public SharedPreferences skinSettingPreference;
    private Activity mActivity;

    private int valueCurrent;
    private boolean isAutoCurrent = false;
    private boolean sleepmCurrent = false;
    private boolean germCurrent = false;

    private RelativeLayout air_bg;
    private TextView air_statue_value;
    private TextView air_statue_value_text;
    private TextView pm25_statue_value_text;
    private TextView auto_model;
    private TextView sleep_model;
    private TextView germ_model;

    public SkinSettingManager(Activity activity, TextView air_statue_value, TextView pm25_statue_text,
            TextView air_statue_text, RelativeLayout air_bg, TextView auto_model, TextView sleep_model,
            TextView germ_model) {
        this.mActivity = activity;

        skinSettingPreference = mActivity.getSharedPreferences(SKIN_PREF, Activity.MODE_PRIVATE);

        this.air_bg = air_bg;
        this.air_statue_value = air_statue_value;
        this.air_statue_value_text = air_statue_text;
        this.pm25_statue_value_text = pm25_statue_text;
        this.auto_model = auto_model;
        this.sleep_model = sleep_model;
        this.germ_model = germ_model;

    }

    /**
     * Returns 0 when no skin has been saved.
     */
    public int getSkinType() {
        String key = "skin_type";
        return skinSettingPreference.getInt(key, 0);
    }

    public void setSkinType(int skinType) {
        SharedPreferences.Editor editor = skinSettingPreference.edit();
        String key = "skin_type";
        editor.putInt(key, skinType);
        editor.commit();
    }

    public int getCurrentSkinRes() {
        int skinLen = skinResources.length;
        int skinIndex = getSkinType();
        // Only indices past the end fall back to 0; e.g. a stored 3 yields the first drawable.
        if (skinIndex >= skinLen)
            skinIndex = 0;
        return skinResources[skinIndex];
    }

    public int getCurrentSkinColorRes() {
        int skinLen = skinResourcesColor.length;
        int skinIndex = getSkinType();
        if (skinIndex >= skinLen)
            skinIndex = 0;
        return skinResourcesColor[skinIndex];
    }

    public void toggleSkinsAutoModel(boolean isAuto) {
        // The flag is only stored; the look still follows valueCurrent, which is 0 until
        // toggleSkins runs.
        isAutoCurrent = isAuto;
        if (valueCurrent > 2)
            valueCurrent = 0;
        setSkinType(valueCurrent);

        // Clears the window background, which initSkins may have set to a skin drawable, before
        // the skin is applied to air_bg instead.
        mActivity.getWindow().setBackgroundDrawable(null);
        // Resource lookups and view calls sit inside the try, so any failure is printed and the
        // method returns, leaving any views not yet updated unchanged.
        try {
            air_bg.setBackgroundResource(getCurrentSkinRes());
            air_statue_value.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            air_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            pm25_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void toggleSkinsSleepModel(boolean isSleep) {
        sleepmCurrent = isSleep;
        if (valueCurrent > 2)
            valueCurrent = 0;
        setSkinType(valueCurrent);

        mActivity.getWindow().setBackgroundDrawable(null);
        try {
            air_bg.setBackgroundResource(getCurrentSkinRes());
            air_statue_value.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            air_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            pm25_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void toggleSkinsGermModel(boolean isGerm) {
        germCurrent = isGerm;
        if (valueCurrent > 2)
            valueCurrent = 0;
        setSkinType(valueCurrent);

        mActivity.getWindow().setBackgroundDrawable(null);
        try {
            air_bg.setBackgroundResource(getCurrentSkinRes());
            air_statue_value.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            air_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            pm25_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据value值替换皮肤
     * 
     * @param value
     */

    public void toggleSkins(int value) {
        // The raw value is kept while a copy clamped to 0 is saved; e.g. toggleSkins(5) saves 0,
        // and the next mode toggle then also resets valueCurrent to 0.
        valueCurrent = value;
        // Values above 2 are reset to 0; no lower bound is applied.
        if (value > 2)
            value = 0;
        setSkinType(value);

        mActivity.getWindow().setBackgroundDrawable(null);
        try {
            air_bg.setBackgroundResource(getCurrentSkinRes());
            air_statue_value.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            air_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
            pm25_statue_value_text.setTextColor(mActivity.getResources().getColor(getCurrentSkinColorRes()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void initSkins() {
        // Reads the persisted index, so the window shows the last skin saved by any toggle,
        // including one saved before a restart.
        mActivity.getWindow().setBackgroundDrawableResource(getCurrentSkinRes());
    }

}
