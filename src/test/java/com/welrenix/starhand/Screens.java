package com.welrenix.starhand;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives MainActivity's screens under Robolectric as a user would. */
final class Screens {
    private Screens() {
    }

    /** Starts MainActivity from the launcher intent the manifest declares, through onResume. */
    static ActivityController<MainActivity> start() {
        // FileProvider caches its roots statically, and each test has a data folder of its own.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        var context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null) throw new AssertionError("The manifest declares no launcher activity");
        var controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    static MainActivity launch() {
        return start().get();
    }

    /** Runs everything queued on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (worker threads post back to it), at most 20 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting on the screen");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The showing dialogs, newest first, then the activity's window. */
    static List<View> windows(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--) {
            if (dialogs.get(index).isShowing()) roots.add(dialogs.get(index).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first shown view whose text or content description equals the given one, or null. */
    static View find(MainActivity activity, String label) {
        for (View root : windows(activity)) {
            View found = find(root, label);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view with this text or description, or its nearest clickable ancestor. */
    static void click(MainActivity activity, String label) {
        View view = find(activity, label);
        if (view == null) throw new AssertionError("Nothing shown reads \"" + label + "\"\n" + text(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** All text shown in the top window (the newest dialog, else the activity), one view a line. */
    static String text(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        collect(windows(activity).get(0), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), text);
            }
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the newest AlertDialog, e.g. AlertDialog.BUTTON_POSITIVE. */
    static void press(int which) {
        alert().getButton(which).performClick();
        idle();
    }
}
