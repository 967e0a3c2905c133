/*
 * Lets the user pick up to three construction codes for the record that is the activity's current
 * draft, or type free text instead, and saves the choice into that record's settings. The
 * selection lives in memory across a chain of dialogs. The main dialog opens a family keypad, a
 * drawing browser or a manual entry box, and each of these dismisses itself and calls show again,
 * which rebuilds the main dialog from the current state. Nothing is written until commit runs, and
 * commit refuses to save if the activity has moved to another draft since the picker was built.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConstructionPicker {
    private static final int RED = Color.rgb(190, 0, 0), GREEN = Color.rgb(20, 115, 55), YELLOW = Color.rgb(255, 211, 64), GRAY = Color.rgb(211, 215, 220);
    /**
     * codes holds the picked codes in order; manual and custom hold the free-text mode and its
     * text. Only one of the two is ever saved: add clears the free text, and commit writes an
     * empty order in manual mode.
     */
    private final MainActivity activity; private final long recordId; private final List<String> codes = new ArrayList<>(); private boolean manual; private String custom;

    ConstructionPicker(MainActivity activity, Map<String, String> settings) {
        // recordId is fixed here so that commit can detect a draft change that happened while the
        // dialogs were open.
        this.activity = activity; recordId = activity.draftId; manual = "manual".equals(settings.get("construction_mode")); custom = settings.getOrDefault("construction_manual", "");
        // The saved order is split on commas, trimmed, de-duplicated and capped at three, so "A1,
        // B2, A1, C3, B4" gives A1, B2, C3. In manual mode the list stays empty.
        if (!manual) for (String code : settings.getOrDefault("construction_order", "").split(",")) { code = code.trim(); if (!code.isEmpty() && !codes.contains(code) && codes.size() < 3) codes.add(code); }
    }

    void show() {
        LinearLayout body = body(); LinearLayout head = row(body); TextView title = activity.label("Construction Codes"); title.setTextSize(20); head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageButton reference = new ImageButton(activity); reference.setBackgroundColor(Color.TRANSPARENT); reference.setImageDrawable(new InfoIcon()); reference.setScaleType(ImageView.ScaleType.FIT_CENTER); int p = activity.dp(9); reference.setPadding(p,p,p,p); reference.setContentDescription("Construction additional information"); reference.setTooltipText("Construction drawings"); head.addView(reference, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        TextView sel = activity.label(display()); sel.setGravity(Gravity.CENTER); sel.setMinHeight(activity.dp(32)); body.addView(sel);
        // The dialog is held in a one-element array so that lambdas written before create can
        // still reach it.
        AlertDialog[] dialog = new AlertDialog[1]; dialog[0] = new AlertDialog.Builder(activity).setView(body).create(); reference.setOnClickListener(v -> { dialog[0].dismiss(); drawings(); });
        // Each family button closes this dialog and opens its keypad, which reopens the main
        // dialog after a digit is pressed or the keypad is cancelled.
        LinearLayout letters = row(body); for (String family : Arrays.asList("A","B","C")) button(letters, family, GRAY, () -> { dialog[0].dismiss(); keypad(family); });
        TextView error = errorLabel();
        // Accept saves whatever is in memory, so Clear followed by Accept stores an empty
        // selection.
        button(body, "Accept", GREEN, () -> commit(dialog[0], error, manual, custom));
        LinearLayout tools = row(body); button(tools, "Cancel", GRAY, dialog[0]::dismiss);
        // Clear changes only the in-memory state and the shown text; the stored settings change
        // only on Accept.
        button(tools, "Clear", RED, () -> { codes.clear(); manual = false; custom = ""; sel.setText(""); });
        // Free text is offered for editing as it is; otherwise the picked codes are joined with
        // spaces, for example "A1 B2".
        button(body, "Manual Entry", YELLOW, () -> { dialog[0].dismiss(); manualEntry(manual ? custom : String.join(" ", codes)); });
        body.addView(error); dialog[0].show();
    }

    private void keypad(String family) { LinearLayout body = body(); AlertDialog[] d = new AlertDialog[1]; d[0] = new AlertDialog.Builder(activity).setTitle(family + " Construction").setView(body).create();
        // Builds a 3 by 3 grid of the digits 1 to 9. Pressing 7 in family B adds "B7" and returns
        // to the main dialog.
        for (int i = 1; i <= 9; i += 3) { LinearLayout row = row(body); for (int j = i; j < i + 3; j++) { String n = Integer.toString(j); button(row, n, GRAY, () -> { add(family + n); d[0].dismiss(); show(); }); } }
        // Dismissing does not fire the cancel listener, so the Cancel button and a back-press each
        // reopen the main dialog exactly once.
        button(body, "Cancel", GRAY, () -> { d[0].dismiss(); show(); }); d[0].setOnCancelListener(dialog -> show()); d[0].show(); }

    private void drawings() {
        LinearLayout body = body(); AlertDialog[] d = new AlertDialog[1]; d[0] = new AlertDialog.Builder(activity).setTitle("Construction Drawings").setView(body).create();
        TextView code = activity.label(""), feedback = activity.label(""); Button[] nav = new Button[2]; ImageButton image = new ImageButton(activity); ImageView[] src = new ImageView[1];
        // Browser state shared by the lambdas below: current index, codes of the chosen family, and whether a family was chosen.
        final int[] index = new int[1]; final String[][] available = {new String[0]}; final boolean[] started = new boolean[1];
        // Enables the arrows from the index, then shows the current code's image, loaded as
        // construction-<code>.png. The image is clickable only after a drawing has loaded, so a
        // tap always has a valid index. This runnable reads nav, so it must not run before both
        // arrow buttons exist.
        Runnable render = () -> { nav[0].setEnabled(index[0] > 0); nav[1].setEnabled(index[0] + 1 < available[0].length); String current = available[0].length == 0 ? "" : available[0][index[0]]; code.setText(current); image.setEnabled(false); image.setImageDrawable(null); image.setContentDescription(null); if (current.isEmpty()) feedback.setText(started[0] ? "No drawings installed for this family." : "Select A, B, or C to view drawings."); else if ((src[0] = activity.image("construction-" + current + ".png")).getDrawable() == null) feedback.setText("Drawing unavailable."); else { image.setImageDrawable(src[0].getDrawable()); image.setContentDescription("Select construction " + current); image.setEnabled(true); feedback.setText("Tap the drawing to select " + current + "."); } };
        LinearLayout letters = row(body); for (String family : Arrays.asList("A","B","C")) button(letters, family, GRAY, () -> { started[0] = true; available[0] = activity.constructionCodes(family); index[0] = 0; render.run(); });
        body.addView(code); code.setGravity(Gravity.CENTER); image.setBackgroundColor(Color.TRANSPARENT); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(0,0,0,0);
        // The image height is the screen height minus 380 dp, clamped to 100..320 dp. A 640 dp
        // screen gives 260 dp, and a 400 dp screen gives 100 dp.
        int height = Math.max(100, Math.min(320, activity.getResources().getConfiguration().screenHeightDp - 380)); body.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(height)));
        LinearLayout imageControls = row(body); nav[0] = button(imageControls, "<--", GRAY, () -> { index[0]--; render.run(); }); nav[0].setContentDescription("Previous drawing");
        nav[1] = button(imageControls, "-->", GRAY, () -> { index[0]++; render.run(); }); nav[1].setContentDescription("Next drawing");
        body.addView(feedback); LinearLayout tools = row(body); button(tools, "Cancel", GRAY, () -> { d[0].dismiss(); show(); }); button(tools, "Advanced", YELLOW, () -> { d[0].dismiss(); ConstructionReference.open(activity, this::show); });
        // Tapping a drawing picks that code and saves it at once in code mode. Because commit
        // dismisses rather than cancels, the browser closes without reopening the main dialog.
        image.setOnClickListener(v -> { add(available[0][index[0]]); commit(d[0], feedback, false, ""); });
        render.run(); d[0].setOnCancelListener(dialog -> show()); d[0].show();
    }

    private void manualEntry(String initial) {
        LinearLayout body = body(); TextView label = activity.label("Construction codes"); EditText entry = new DoneEditText(activity); entry.setSingleLine(); entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); entry.setId(View.generateViewId()); label.setLabelFor(entry.getId()); body.addView(label); body.addView(entry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Input is capped at 15 characters. An edit that contains any other character is rejected
        // whole: the text it would replace is kept, and an error is shown.
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15), (source, s, e, destination, ds, de) -> { if (source.subSequence(s, e).toString().matches("[A-Za-z0-9 .-]*")) { entry.setError(null); return null; } entry.setError("Use letters, numbers, spaces, periods, or dashes."); return destination.subSequence(ds, de); }});
        // The reference PDF button keeps the typed text and reopens this dialog with that text
        // when the reference closes. Commit saves in manual mode using the typed text.
        entry.setText(initial); entry.setSelection(entry.length()); TextView error = errorLabel(); body.addView(error); AlertDialog[] d = new AlertDialog[1]; d[0] = new AlertDialog.Builder(activity).setTitle("Manual Entry").setView(body).create(); button(body,"Construction reference PDF",YELLOW,()->{String current=entry.getText().toString();d[0].dismiss();ConstructionReference.open(activity,()->manualEntry(current));}); LinearLayout tools = row(body); button(tools, "Cancel", GRAY, () -> { d[0].dismiss(); show(); }); button(tools, "Commit", GREEN, () -> commit(d[0], error, true, entry.getText().toString())); d[0].setOnCancelListener(dialog -> show()); d[0].show();
    }

    // At most three codes are kept; a further code replaces the third.
    private void add(String code){if(manual)codes.clear();manual=false;custom="";if(codes.contains(code))return;if(codes.size()==3)codes.set(2,code);else codes.add(code);}
    /**
     * Shows the free text in manual mode; otherwise it joins the codes with a comma and a space,
     * the same form that commit stores.
     */
    private String display(){return manual?custom:String.join(", ",codes);}
    /**
     * The manual parameter, not the field, decides what is saved. Steps run in order: validate the
     * text, confirm the draft is still the same record and that flush succeeded, then save all
     * three keys together. For codes A1 and B2 this stores mode "codes", an empty manual text and
     * order "A1, B2". On any failure the dialog stays open and shows the error.
     */
    private void commit(AlertDialog dialog,TextView error,boolean manual,String text){if(manual&&!text.matches("[A-Za-z0-9 .-]{0,15}")){error.setText("Use up to 15 letters, numbers, spaces, periods, or dashes.");return;}if(activity.draftId!=recordId||!activity.flush()){error.setText("Unable to save construction codes. Check the application status and try again.");return;}Map<String,String>values=new LinkedHashMap<>();values.put("construction_mode",manual?"manual":"codes");values.put("construction_manual",manual?text:"");values.put("construction_order",manual?"":String.join(", ",codes));try{activity.store.save(recordId,values);dialog.dismiss();activity.refreshPole();}catch(RuntimeException e){Log.e("STARhand","Could not save construction codes",e);error.setText("Unable to save construction codes. Try again.");}}
    private TextView errorLabel(){TextView view=activity.label("");view.setTextColor(RED);return view;}
    private LinearLayout body(){LinearLayout v=new LinearLayout(activity);v.setOrientation(LinearLayout.VERTICAL);v.setPadding(activity.dp(18),activity.dp(6),activity.dp(18),activity.dp(12));return v;}
    private LinearLayout row(LinearLayout parent){LinearLayout r=new LinearLayout(activity);r.setGravity(Gravity.CENTER_VERTICAL);parent.addView(r,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return r;}
    /**
     * Green and red buttons get white text; all others get black. In a horizontal row the buttons
     * share the width equally by weight; in a vertical body each button spans the full width.
     */
    private Button button(LinearLayout parent,String text,int color,Runnable action){Button b=new Button(activity);b.setAllCaps(false);b.setText(text);b.setTextColor(color==GREEN||color==RED?Color.WHITE:Color.BLACK);b.setBackgroundTintList(ColorStateList.valueOf(color));b.setMinHeight(activity.dp(48));b.setOnClickListener(v->action.run());parent.addView(b,new LinearLayout.LayoutParams(parent.getOrientation()==LinearLayout.HORIZONTAL?0:LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,parent.getOrientation()==LinearLayout.HORIZONTAL?1:0));return b;}
}
