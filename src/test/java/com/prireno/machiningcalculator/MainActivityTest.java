/*
 * Drives MainActivity under Robolectric through its radio buttons, spinners, fields and menu, and
 * checks the fields, titles and results the screen shows, with the expected numbers worked out
 * beside the assertions. Each test calls start, which builds and sets up a fresh activity and
 * idles the main looper. Every helper that types, clicks or selects idles again, so the activity's
 * responses have run before text is read back. tearDown takes the last started activity through
 * pause, stop and destroy unless a test has already done that and cleared controller. Some tests
 * edit the app's SQLite file directly to see how the activity copes with changed or older data.
 */
package com.prireno.machiningcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced on every start; tests that change configuration or lifecycle act on it, and a test
     * that destroys the activity itself sets it to null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // The null check lets a test that already destroyed its activity and cleared controller
        // skip a second destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so listeners and posted work have finished
        // before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Idles after the call so the activity's response to the new position has run before the
     * screen is read.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    private String selected(int spinnerId) {
        // Reads the label of the view the spinner currently displays, which must be a TextView for
        // the cast to hold.
        return ((TextView) ((Spinner) activity.findViewById(spinnerId)).getSelectedView()).getText().toString();
    }

    private int count(int spinnerId) {
        return ((Spinner) activity.findViewById(spinnerId)).getCount();
    }

    /** Runs SQL on the app's copy of the database, as another program could. */
    private void editDatabase(String sql) {
        // The path comes from the activity object, so this still works after that activity is
        // destroyed, as the version test relies on.
        File file = activity.getDatabasePath("SpecificCuttingPower.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Tool OD 10 mm, 4 flutes, tip radius 0.8, depth 2, width 5, 100 m/min, 0.05 mm per flute. */
    private void typeMillCut() {
        type(R.id.editToolOD, "10");
        type(R.id.editToolFlutesNumber, "4");
        type(R.id.editToolTipRadius, "0.8");
        type(R.id.editCutDepth, "2");
        type(R.id.editCutWidth, "5");
        type(R.id.editCuttingLinearSpeed, "100");
        type(R.id.editFeedPerFlute, "0.05");
    }

    /**
     * The order matches MILL_RESULTS and the other expected lists: spindle speed, feedrate,
     * removal rate, power, roughness.
     */
    private List<String> results() {
        List<String> values = new ArrayList<>();
        for (int id : new int[]{R.id.textSpindleSpeed, R.id.textFeedrate, R.id.textRemovalRate,
                R.id.textSpindlePower, R.id.textEstimatedRoughness}) {
            values.add(text(id));
        }
        return values;
    }

    // 100000 / π / 10 = 3183.0989 rpm; × 0.05 × 4 = 636.6198 mm/min; × 2 × 5 / 1000 = 6.3662
    // cm³/min; × 2667 (Kc below 0.1 mm) / 60000 = 0.283 kW; 0.8 − √(0.64 − 0.05²/4) = 0.3907 µm.
    private static final List<String> MILL_RESULTS = List.of("3183.0989", "636.6198", "6.3662", "0.283", "0.3907");

    @Test
    public void startCopiesTheDatabaseAndFillsTheScreen() {
        start();
        assertTrue(activity.getDatabasePath("SpecificCuttingPower.db").exists());
        assertTrue(((RadioButton) activity.findViewById(R.id.mill)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.metric)).isChecked());
        assertEquals(2, count(R.id.spinnerDataSources));
        assertEquals("Carbide end mills", selected(R.id.spinnerDataSources));
        assertEquals(5, count(R.id.spinnerMaterialsCut));
        assertEquals("Unalloyed steel", selected(R.id.spinnerMaterialsCut));
        assertEquals("200", text(R.id.editCuttingLinearSpeed));
        assertEquals("0.1", text(R.id.editFeedPerFlute));
        assertEquals("Cutting speed (m/min)", text(R.id.titleCuttingLinearSpeed));
        assertEquals("Removal rate (cm³/min)", text(R.id.titleRemovalRate));
        // Reads 0 before any cut has been typed.
        assertEquals("0", text(R.id.textRemovalRate));
    }

    @Test
    public void millComputesResultsFromTheFields() {
        start();
        typeMillCut();
        assertEquals(MILL_RESULTS, results());
    }

    @Test
    public void latheShowsItsRowSourcesAndFeed() {
        start();
        click(R.id.lathe);
        assertTrue(shown(R.id.tableRow7));
        assertFalse(shown(R.id.tableRow5));
        assertFalse(shown(R.id.tableRow6));
        assertEquals("Carbide turning inserts", selected(R.id.spinnerDataSources));
        assertEquals("0.25", text(R.id.editFeedPerRevolution));
        type(R.id.editToolFlutesNumber, "4");   // left from milling; a lathe feeds per revolution
        type(R.id.editCutDepth, "2");
        type(R.id.editPartOD, "50");
        // 200000 / π / 50 = 1273.2395 rpm; × 0.25 = 318.3099 mm/min; × 2 × 50π / 1000 = 100
        // cm³/min; Kc at 0.25 mm is halfway from 2243 to 2027, 2135, so 3.5583 kW.
        assertEquals(List.of("1273.2395", "318.3099", "100", "3.5583", ""), results());
    }

    @Test
    public void imperialConvertsFieldsTitlesAndResultsAndMetricBringsThemBack() {
        start();
        typeMillCut();
        // Switching units rewrites the typed fields, rounded to four decimals: 100 m/min × 3.28084
        // = 328.084 ft/min, 10 mm / 25.4 = 0.3937 in, 0.05 / 25.4 = 0.0019685, shown as 0.002.
        // Results then come from these rounded fields, which is why the spindle speed is 3183.1053
        // and not the metric 3183.0989.
        click(R.id.imperial);
        assertEquals("328.084", text(R.id.editCuttingLinearSpeed));
        assertEquals("0.3937", text(R.id.editToolOD));
        assertEquals("0.002", text(R.id.editFeedPerFlute));
        assertEquals("Cutting speed (ft/min)", text(R.id.titleCuttingLinearSpeed));
        assertEquals("Tool diameter (in)", text(R.id.titleToolOD));
        assertEquals("Feedrate (in/min)", text(R.id.titleFeedRate));
        assertEquals("Removal rate (in³/min)", text(R.id.titleRemovalRate));
        assertEquals("Spindle power (HP)", text(R.id.titleSpindlePower));
        assertEquals("Estimated roughness (mil)", text(R.id.titleEstimatedRoughness));
        // From the converted fields: 328.084 × 12 / π / 0.3937 rpm, 0.002 × 4 in per rev, × 0.0787
        // × 0.1969 in³/min, × 16.387 × 2667 / 60000 / 0.746 HP, 0.0315 − √(0.0315² − 0.002²/4) mil.
        assertEquals(List.of("3183.1053", "25.4648", "0.3946", "0.3853", "0.0159"), results());
        // 0.3937 × 25.4 = 9.99998, which shows as 10 at four decimals, so the round trip holds
        // within display rounding.
        click(R.id.metric);
        assertEquals("100", text(R.id.editCuttingLinearSpeed));
        assertEquals("10", text(R.id.editToolOD));
        assertEquals("Cutting speed (m/min)", text(R.id.titleCuttingLinearSpeed));
    }

    @Test
    public void dataSourceChoiceListsItsMaterialsWithTheirDefaults() {
        start();
        select(R.id.spinnerDataSources, 1);
        assertEquals("HSS end mills", selected(R.id.spinnerDataSources));
        assertEquals(5, count(R.id.spinnerMaterialsCut));
        assertEquals("30", text(R.id.editCuttingLinearSpeed));
        assertEquals("0.05", text(R.id.editFeedPerFlute));

        // A high material index, then a source that lists fewer materials: its first is taken.
        select(R.id.spinnerDataSources, 0);
        select(R.id.spinnerMaterialsCut, 4);
        // The HSS table backs the second source, and cutting it to two rows puts the kept index 4
        // out of range. The count of 2 seen next shows the activity reads the table again on each
        // source change.
        editDatabase("DELETE FROM HSS WHERE _id > 2");
        select(R.id.spinnerDataSources, 1);
        assertEquals(2, count(R.id.spinnerMaterialsCut));
        assertEquals("Unalloyed steel", selected(R.id.spinnerMaterialsCut));
        // The fallback material brings its own default feed, the same 0.05 seen for this source
        // earlier.
        assertEquals("0.05", text(R.id.editFeedPerFlute));
    }

    @Test
    public void materialChoiceFillsItsSpeedAndFeedAndItsKc() {
        start();
        typeMillCut();
        select(R.id.spinnerMaterialsCut, 3);
        assertEquals("180", text(R.id.editCuttingLinearSpeed));
        assertEquals("0.12", text(R.id.editFeedPerFlute));
        select(R.id.spinnerMaterialsCut, 4);
        assertEquals("Aluminium alloy", selected(R.id.spinnerMaterialsCut));
        assertEquals("400", text(R.id.editCuttingLinearSpeed));
        assertEquals("0.1", text(R.id.editFeedPerFlute));
        // Typing the mill cut's speed and feed back leaves aluminium selected, so only Kc differs
        // from the 0.283 kW of MILL_RESULTS.
        type(R.id.editCuttingLinearSpeed, "100");
        type(R.id.editFeedPerFlute, "0.05");
        // The mill cut again, with the aluminium's Kc of 1245: 6.3662 × 1245 / 60000.
        assertEquals("0.1321", text(R.id.textSpindlePower));
    }

    @Test
    public void wornToolRaisesThePowerByAQuarter() {
        start();
        typeMillCut();
        // 6.3662 × 2667 / 60000 = 0.282978 kW, × 1.25 = 0.353722, shown as 0.3537.
        select(R.id.spinnerToolCondition, 1);
        assertEquals("0.3537", text(R.id.textSpindlePower));
    }

    @Test
    public void aboutMenuItemShowsTheAboutDialog() {
        start();
        // getItem takes positions from 0, while clickMenuItem takes an item id; the activity
        // handles id 1 as About and, in the next test, id 2 as Quit.
        assertEquals("About", shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString());
        assertEquals("Quit", shadowOf(activity).getOptionsMenu().getItem(1).getTitle().toString());
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.messageAbout), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void quitAndBackFinishAndDestroyClosesTheDatabase() {
        start();
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        CuttingPowerDatabase database = activity.database;
        // Destroying should close the database; queryTable on it is then expected to throw
        // IllegalStateException, and any other outcome fails the test.
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy this activity a second time.
        controller = null;
        try {
            database.queryTable("HSS");
            throw new AssertionError("the database is still open");
        } catch (IllegalStateException expected) {
            // closed
        }
    }

    @Test
    public void rotationKeepsAWorkingCalculatorInTheCheckedMode() {
        start();
        // After each configuration change the counts, titles and results are checked again, so the
        // screen must be rebuilt for the mode that was checked.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertEquals(2, count(R.id.spinnerDataSources));
        assertEquals(5, count(R.id.spinnerMaterialsCut));
        assertEquals("Cutting speed (m/min)", text(R.id.titleCuttingLinearSpeed));
        typeMillCut();
        assertEquals(MILL_RESULTS, results());

        // Lathe and imperial are chosen before the next change, so the test can see whether both
        // choices and their converted defaults survive it.
        click(R.id.lathe);
        click(R.id.imperial);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.lathe)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.imperial)).isChecked());
        assertTrue(shown(R.id.tableRow7));
        assertEquals("Carbide turning inserts", selected(R.id.spinnerDataSources));
        assertEquals("Cutting speed (ft/min)", text(R.id.titleCuttingLinearSpeed));
        assertEquals("656.168", text(R.id.editCuttingLinearSpeed));   // 200 m/min
        assertEquals("0.0098", text(R.id.editFeedPerRevolution));     // 0.25 mm
        type(R.id.editToolFlutesNumber, "1");
        type(R.id.editPartOD, "2");
        // 656.168 × 12 / π / 2 rpm
        assertEquals("1253.1886", text(R.id.textSpindleSpeed));
    }

    @Test
    public void crashReportIsWrittenOnceAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The test's handler is the default in place when the app registers, so the report writer
        // should hand each exception on to it; finally restores the earlier default so later tests
        // are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            start();   // onCreate and initUi both register
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash-report.txt").toPath()));
        assertTrue(report.startsWith("Machining Calculator\ncom.prireno.machiningcalculator\n"));
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
        // counts every occurrence, one at the very end included. Exactly one means the two
        // registrations did not both write the trace.
        assertEquals(1, report.split("IllegalStateException: boom", -1).length - 1);
        // One call shows the exception was handed on once, not once per registration.
        assertEquals(1, handedOn.size());
    }

    @Test
    public void unitPowerPointsAreInterpolatedBySegment() {
        start();
        typeMillCut();
        // Depth and width of 10 give 63.662 cm³/min at 0.05 mm, so the four-decimal rounding of
        // the power moves the recovered Kc by about 0.05, well inside the 0.5 tolerance.
        type(R.id.editCutDepth, "10");
        type(R.id.editCutWidth, "10");
        // Unalloyed steel: 2667, 2243, 2027, 1886 and 1704 at 0.1, 0.2, 0.3, 0.4 and 0.6 mm.
        double[][] feedAndKc = {{0.05, 2667}, {0.25, 2135}, {0.5, 1795}, {0.8, 1704}};
        // Below the first point and above the last, Kc holds the end value (0.05 → 2667, 0.8 →
        // 1704). Between points it is linear within the segment, so 0.5 lies halfway from 1886 at
        // 0.4 to 1704 at 0.6, giving 1795.
        for (double[] point : feedAndKc) {
            type(R.id.editFeedPerFlute, String.valueOf(point[0]));
            double removalRate = Double.parseDouble(text(R.id.textRemovalRate));
            double power = Double.parseDouble(text(R.id.textSpindlePower));
            // Kc is recovered by inverting the power formula, power × 60000 / removal rate.
            assertEquals("Kc at " + point[0], point[1], power * 60000 / removalRate, 0.5);
        }
    }

    @Test
    public void roughnessIsEmptyWithoutARealRoot() {
        start();
        typeMillCut();
        type(R.id.editToolTipRadius, "0.02");   // 0.05 mm per flute is more than 2r
        // r − √(r² − f²/4) needs r² ≥ f²/4, and here 0.0004 < 0.000625, so no real root exists and
        // the field stays empty.
        assertEquals("", text(R.id.textEstimatedRoughness));
    }

    @Test
    public void emptyOrHalfTypedFieldsReadAsZero() {
        start();
        typeMillCut();
        type(R.id.editToolOD, "");
        assertEquals("0", text(R.id.textRemovalRate));
        assertEquals("0", text(R.id.textSpindlePower));
        // Text left partway through typing a decimal or a negative number reads as 0 rather than
        // breaking the calculation.
        type(R.id.editToolOD, ".");
        type(R.id.editCutDepth, "-");
        assertEquals("0", text(R.id.textRemovalRate));
    }

    @Test
    public void databaseIsKeptAtVersion3AndReplacedBelowIt() {
        start();
        controller.pause().stop().destroy();
        // The edit is made while no activity holds the file; the next start keeps it because the
        // stored version is current.
        editDatabase("UPDATE DataSource SET name = 'Edited' WHERE _id = 1");

        start();
        assertEquals("Edited", selected(R.id.spinnerDataSources));
        controller.pause().stop().destroy();

        // Lowering the stored DbVersion to 2 makes the next start copy the database afresh, so the
        // edited name is gone.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefMachiningCalculator", Context.MODE_PRIVATE)
            .edit().putInt("DbVersion", 2).commit();
        start();
        assertEquals("Carbide end mills", selected(R.id.spinnerDataSources));
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageWithoutRowsFallsBackToEnglish() {
        start();
        assertEquals("Carbide end mills", selected(R.id.spinnerDataSources));
    }

    @Test
    @Config(qualifiers = "vi")
    public void commaDecimalLocaleShowsItsNamesAndReadsItsFields() {
        start();
        assertEquals("Dao phay hợp kim cứng", selected(R.id.spinnerDataSources));
        assertEquals("0.1", text(R.id.editFeedPerFlute));
        typeMillCut();
        assertEquals(MILL_RESULTS, results());
    }
}
