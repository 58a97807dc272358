/*
 * Builds MainActivity through its whole start-up under Robolectric, drains the main looper, then
 * walks the content view depth first and prints one line for each visible widget: a radio group's
 * checked option, a spinner's or edit field's text in brackets, or a label's text.
 */
package com.prireno.machiningcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the platform does, under Robolectric, and prints what the screen shows.
 * Not a test: surefire's default run leaves it out, and the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden view returns here before any type check, so a hidden group hides all of its
        // children as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The checks run from most to least specific: a RadioGroup is also a ViewGroup and an
        // EditText is also a TextView, so either case placed lower would never be reached.
        if (view instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) view;
            RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
            System.out.println("(*) " + checked.getText());
        } else if (view instanceof Spinner) {
            System.out.println("    [" + ((TextView) ((Spinner) view).getSelectedView()).getText() + "]");
        } else if (view instanceof EditText) {
            System.out.println("    [" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
