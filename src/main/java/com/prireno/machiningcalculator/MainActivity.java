/*
 * Runs a single-screen machining calculator: the user picks mill or lathe, metric or imperial, a
 * data source and a material from a database, edits tool and cut fields, and reads spindle speed,
 * feedrate, removal rate, spindle power and estimated roughness. Each input change runs
 * updateResults, which parses the fields (non-numeric text counts as 0), reloads the selected
 * material's unit-power points, runs the compute methods that store formatted result strings, and
 * posts message 40 so showResults copies them to the screen. Radio changes post messages 10 and 20
 * to the Handler, which rebuild the lists or convert field values before recomputing. initUi binds
 * views and opens the database before setListeners. The handler is only created in
 * refreshIfNeeded, from onResume or a configuration change, and its first messages, 10 and 30,
 * fill the lists, fields and labels.
 */
package com.prireno.machiningcalculator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lib.common.util.CrashReporter;
import lib.common.util.LocaleHelper;
import lib.common.util.TextHelper;
import lib.common.util.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    RadioGroup machiningTypeGroup;
    RadioGroup unitSystemGroup;
    private Spinner dataSourceSpinner;
    private Spinner materialSpinner;
    private EditText toolODEdit;
    private EditText toolFlutesEdit;
    private EditText toolTipRadiusEdit;
    private Spinner toolConditionSpinner;
    private EditText cutDepthEdit;
    private EditText cutWidthEdit;
    private EditText cuttingSpeedEdit;
    private EditText feedPerFluteEdit;
    private EditText feedPerRevolutionEdit;
    private EditText partODEdit;

    /**
     * Shown for mill and hidden for lathe by onMachiningTypeChanged; latheRow is handled the other
     * way round.
     */
    TableRow millRowFirst;
    TableRow millRowSecond;
    TableRow latheRow;

    TextView cuttingSpeedTitle;
    TextView cutDepthTitle;
    TextView toolTipRadiusTitle;
    TextView cutWidthTitle;
    TextView feedPerFluteTitle;
    TextView toolODTitle;
    TextView partODTitle;
    TextView feedPerRevolutionTitle;
    TextView feedrateTitle;
    TextView removalRateTitle;    
    TextView spindlePowerTitle;
    TextView estimatedRoughnessTitle;

    private TextView spindleSpeedText;
    private TextView feedrateText;
    private TextView removalRateText;
    private TextView spindlePowerText;
    private TextView estimatedRoughnessText;

    /**
     * Back the two spinner adapters, so they stay open while the spinners show them; each populate
     * method closes its old cursor before querying again, and onDestroy closes both.
     */
    private Cursor dataSourceCursor;
    private Cursor materialCursor;

    /**
     * Kept across repopulation so the same entry can be reselected by its DataSource or
     * MaterialCut value; an empty string means there is nothing to restore or nothing is
     * available.
     */
    private String selectedDataSource;
    private String selectedMaterial;

    /**
     * Written by the compute methods and read only by showResults; updateResults resets spindle
     * speed and feedrate to "0" first, so a missing diameter shows 0.
     */
    private String spindleSpeedValue;
    private String feedrateValue;
    private String removalRateValue;
    private String spindlePowerValue;
    private String estimatedRoughnessValue;

    /**
     * Language used to query data sources; populateDataSources falls back to "en" when this code
     * matches none.
     */
    String localeCode;

    /**
     * Up to four decimals with trailing zeros dropped. Whole numbers are printed through an int
     * cast instead, so they carry no decimal point. The point is always '.', whatever the device
     * locale, so that Double.parseDouble reads back what the fields are given.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * Row of the selected material in materialCursor; loadUnitPowerTable moves the cursor to this
     * row, so it must stay below the cursor's row count.
     */
    private int selectedMaterialIndex;

    /**
     * Five integer table values of the selected material, at chip loads of 0.1, 0.2, 0.3, 0.4 and
     * 0.6 mm. loadUnitPowerTable refills them before each computation.
     */
    private int[] unitPowerPoints = {0,0,0,0,0};

    /**
     * 1 for mill, 2 for lathe; every branch tests only for 1, so any other value acts as lathe.
     */
    int machiningType = 1;

    /**
     * True when the fields hold inches and feet per minute; database values are metric and are
     * converted as they are read.
     */
    private boolean imperial = false;

    // database
    CuttingPowerDatabase database;

    // self-generated events and messages
    Handler handler;


    /**
     * Feed per minute = chip load × cutting edges × rpm. Example: 0.05 mm per flute, 4 flutes and
     * 3000 rpm give 600 mm/min. Returns the raw value and stores the formatted string.
     */
    private double computeFeedrate(double spindleSpeed, double flutesNumber, double cuttingChipLoad) {
        double feedrate = cuttingChipLoad * flutesNumber * spindleSpeed;
        feedrateValue = Utility.isWholeNumber(feedrate) ? String.valueOf((int) feedrate) : decimalFormat.format(feedrate);
        return feedrate;
    }

    /**
     * Reads depth, width and part OD from the fields itself rather than taking them as arguments;
     * non-numeric text counts as 0, which makes the rate 0.
     */
    private double computeRemovalRate(double feedrate) {
        String cutDepthStr = cutDepthEdit.getText().toString();
        if (!Utility.isNumeric(cutDepthStr)) {
            cutDepthStr = "0";
        }
        double cutDepth = Double.parseDouble(cutDepthStr);
        String cutWidthStr = cutWidthEdit.getText().toString();
        if (!Utility.isNumeric(cutWidthStr)) {
            cutWidthStr = "0";
        }
        double cutWidth = Double.parseDouble(cutWidthStr);
        String partODStr = partODEdit.getText().toString();
        if (!Utility.isNumeric(partODStr)) {
            partODStr = "0";
        }
        double partOD = Double.parseDouble(partODStr);
        double retValue;
        if (machiningType == 1) {   // mill
            // Mill: feed × axial depth × radial width. In metric, mm³/min divided by 1000 gives
            // cm³/min; imperial stays in in³/min. Example: 600 mm/min × 2 mm × 5 mm = 6000
            // mm³/min, shown as 6.
            retValue = feedrate * cutDepth * cutWidth;
            if (!imperial) retValue /= 1000;
        } else {
            // feedrate * cutDepth * D * PI
            retValue = feedrate * cutDepth * partOD * Math.PI;
            if (!imperial) retValue /= 1000;
        }
        removalRateValue = Utility.isWholeNumber(retValue) ? String.valueOf((int) retValue) : decimalFormat.format(retValue);
        return retValue;
    }

    /**
     * Scallop height left by a tip radius r at feed f: r − √(r² − f²/4), times 1000 to turn mm
     * into µm or inches into thousandths. Example: r = 0.8 mm and f = 0.2 mm give 0.8 − √0.63 ≈
     * 0.00627 mm, shown as about 6.27.
     */
    private void computeRoughness(double cuttingChipLoad, double toolTipRadius) {
        String roughnessValue = "";
        double diff = (toolTipRadius * toolTipRadius) - ((cuttingChipLoad * cuttingChipLoad) / 4);
        // With r = 0, or with f/2 not below r, the root is undefined or zero and the result is
        // left empty; f = 0 with r > 0 gives "0".
        if (diff > 0) {
            diff = Math.sqrt(diff);
            double roughness = ((toolTipRadius - diff) * 1000);
            if (Utility.isWholeNumber(roughness)) {
                roughnessValue = String.valueOf((int) roughness);
            } else {
                roughnessValue = decimalFormat.format(roughness);
            }
        }
        estimatedRoughnessValue = roughnessValue;
    }

    /**
     * Scales the removal rate by 1.25 when the tool-condition spinner is at position 1 and by 1.0
     * otherwise, then multiplies by the interpolated unit power.
     */
    private void computeSpindlePower(double removalRate, double unitPower, int toolCondition) {
        double coef = 1.0;
        if (toolCondition != 0) {
            if (toolCondition == 1) coef = 1.25;
        }

        double power = coef * removalRate;
        double spindlePower;
        if (!imperial) {
            // Example: 6 cm³/min with a unit power of 2000 gives 12000 / 60000 = 0.2.
            spindlePower = (power * unitPower) / 60000;   // to get Kilowatt
        } else {
            // The in³/min rate is first turned into cm³/min with 16.387 cm³ per in³, and kW into
            // horsepower with 0.746 kW per hp, so the same table value serves both systems.
            spindlePower = (power * 16.387 * unitPower) / 60000 / 0.746;   //to get HP
        }
        spindlePowerValue = Utility.isWholeNumber(spindlePower) ? String.valueOf((int) spindlePower) : decimalFormat.format(spindlePower);
    }

    /**
     * rpm = linear speed × (1000 or 12) / (π × D).
     * Example: 100 m/min with D = 10 mm gives 100000 / π / 10 ≈ 3183.1 rpm.
     */
    private double computeSpindleSpeed(double sfm, double diameter) {
        // A zero diameter would divide by zero; speed shows 0, and so does the feedrate derived
        // from it.
        if (diameter == 0) {
            spindleSpeedValue = "0";
            return 0;
        }
        // Metric speed is m/min, so ×1000 gives mm/min against a mm diameter; imperial ft/min ×12
        // gives in/min against an inch diameter.
        double linearSpeed = sfm * (imperial ? 12 : 1000);
        double speed = linearSpeed / Math.PI / diameter;
        spindleSpeedValue = Utility.isWholeNumber(speed) ? String.valueOf((int) speed) : decimalFormat.format(speed);
        return speed;
    }

    /**
     * Recomputes every result from the current fields. Runs on each watched field edit, spinner
     * selection and message 10 or 20, including once per setText when code fills or converts
     * fields.
     */
    private void updateResults() {
        String valueStr;

        // Passed on to computeSpindlePower, where position 1 raises the power by 25%.
        int toolCondition = toolConditionSpinner.getSelectedItemPosition();

        valueStr = cuttingSpeedEdit.getText().toString();
        if (!Utility.isNumeric(valueStr)) {
            valueStr = "0";
        }
        double sfm = Double.parseDouble(valueStr);

        valueStr = toolFlutesEdit.getText().toString();
        if (!Utility.isNumeric(valueStr)) {
            valueStr = "0";
        }
        double toolFlutesNumber = Double.parseDouble(valueStr);

        valueStr = toolTipRadiusEdit.getText().toString();
        if (!Utility.isNumeric(valueStr)) {
            valueStr = "0";
        }
        double toolTipRadius = Double.parseDouble(valueStr);

        // Must run before interpolateUnitPower so the points belong to the selected material.
        loadUnitPowerTable();

        double unitPower;
        double cuttingChipLoad;
        // Stays 0 when no numeric diameter is given, which zeroes removal rate and power.
        double feedrate = 0;
        spindleSpeedValue = "0";
        feedrateValue = "0";
        if (machiningType == 1) {
            valueStr = feedPerFluteEdit.getText().toString();
            if (!Utility.isNumeric(valueStr)) {
                valueStr = "0";
            }
            cuttingChipLoad = Double.parseDouble(valueStr);
            // A mill chip load is per flute, and the unit power is looked up from that per-flute
            // value.
            unitPower = interpolateUnitPower(cuttingChipLoad);
            valueStr = toolODEdit.getText().toString();
            // Without a numeric tool OD, spindle speed and feedrate stay 0, so removal rate and
            // spindle power come out 0.
            if (Utility.isNumeric(valueStr)) {
                double toolDiameter = Double.parseDouble(valueStr);
                double spindleSpeed = computeSpindleSpeed(sfm, toolDiameter); 
                feedrate = computeFeedrate(spindleSpeed, toolFlutesNumber, cuttingChipLoad);
            }
        } else {
            valueStr = feedPerRevolutionEdit.getText().toString();
            if (!Utility.isNumeric(valueStr)) {
                valueStr = "0";
            }
            cuttingChipLoad = Double.parseDouble(valueStr);
            unitPower = interpolateUnitPower(cuttingChipLoad);
            valueStr = partODEdit.getText().toString();
            if (Utility.isNumeric(valueStr)) {
                double partOD = Double.parseDouble(valueStr);
                double spindleSpeed = computeSpindleSpeed(sfm, partOD); 
                // A lathe feeds per revolution, so one cutting edge whatever the flute field holds.
                feedrate = computeFeedrate(spindleSpeed, 1, cuttingChipLoad);
            }
        }
        // Roughness, removal rate and power run in both modes; removal rate needs the feedrate
        // found above, and power needs the removal rate.
        computeRoughness(cuttingChipLoad, toolTipRadius);
        double removalRate = computeRemovalRate(feedrate);
        computeSpindlePower(removalRate, unitPower, toolCondition);

        // Display goes through message 40, so showResults writes the text views from the handler
        // callback after this method returns.
        handler.obtainMessage(40).sendToTarget();
    }

    /**
     * Piecewise linear lookup in unitPowerPoints, with the chip load first turned into mm. Below
     * 0.1 it returns the first point and above 0.6 the last. Between 0.4 and 0.6 a single segment
     * spans 0.2. Example: 0.25 mm gives points[1] + 0.5 × (points[2] − points[1]).
     */
    private double interpolateUnitPower(double cuttingChipLoad)
    {
        double k, diff;

        // Table chip loads are in mm, so an inch entry is scaled by 25.4 first.
        if (imperial)
            cuttingChipLoad = cuttingChipLoad * 25.4;

        int pos = -1;
        if (cuttingChipLoad < 0.1) pos = 0;
        if (cuttingChipLoad > 0.6) pos = 6;
        if (pos < 0) {
            // Truncation picks the segment: 0.25 / 0.1 truncates to 2, the segment between points
            // 1 and 2.
            pos = (int)(cuttingChipLoad / 0.1);
        }

        if (pos == 0) {
            return unitPowerPoints[0];
        } else if (pos == 6) {
            return unitPowerPoints[4];
        } else if (pos == 1 || pos == 2 || pos == 3) {
            // k is the segment's lower chip load; (load − k) / 0.1 runs from 0 to 1 across it.
            k = pos * 0.1;
            diff = unitPowerPoints[pos] - unitPowerPoints[pos-1];
            return (cuttingChipLoad - k) / 0.1 * diff + unitPowerPoints[pos-1];
        } else if (pos == 4 || pos == 5) {
            // Points 3 and 4 sit at 0.4 and 0.6, so 0.4–0.5 and 0.5–0.6 share one segment of width
            // 0.2. Example: 0.5 gives the midpoint of points 3 and 4.
            diff = unitPowerPoints[4] - unitPowerPoints[3];
            return (cuttingChipLoad - 0.4) / 0.2 * diff + unitPowerPoints[3];
        }

        return unitPowerPoints[4];
    }

    /**
     * Calls closeDatabase on any previous instance before opening a new one, since initUi runs
     * again on each configuration change. It passes the version stored by the last run, 0 when
     * there is none, and records 3 afterwards.
     */
    private void initDatabase() {
        SharedPreferences prefs = getSharedPreferences("prefMachiningCalculator", MODE_PRIVATE);
        int preDbVersion = prefs.getInt("DbVersion", 0);

        closeDatabase();
        database = new CuttingPowerDatabase(this);
        database.openDatabase(preDbVersion);

        prefs.edit().putInt("DbVersion", 3).apply();
    }

    private void showAboutDialog() {
        new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.textAbout)
            .setMessage(R.string.messageAbout)
            .setIcon(android.R.drawable.ic_menu_help)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {}
            })
            .show();
    }

    /**
     * Rescales a field in place during a unit switch; empty or non-numeric text becomes 0 and is
     * written back as "0". Example: 25.4 divided by 25.4 gives 1, written without a decimal point.
     * setText fires the field's watcher, which reruns updateResults.
     */
    private void divideFieldValue(EditText editText, double value) {
        String valueStr = editText.getText().toString();
        double doubleValue;
        if (Utility.isNumeric(valueStr)) {
            doubleValue = Double.parseDouble(valueStr);
        } else {
            doubleValue = 0.0;
        }
        doubleValue /= value;
        valueStr = Utility.isWholeNumber(doubleValue) ? String.valueOf((int) doubleValue) : decimalFormat.format(doubleValue);
        editText.setText(valueStr);
    }

    /**
     * Mirror of divideFieldValue, used when switching to metric. Example: 0.5 in × 25.4 gives
     * 12.7; results pass through the four-decimal format.
     */
    private void multiplyFieldValue(EditText editText, double value) {
        String valueStr = editText.getText().toString();
        double doubleValue;
        if (Utility.isNumeric(valueStr)) {
            doubleValue = Double.parseDouble(valueStr);
        } else {
            doubleValue = 0.0;
        }
        doubleValue *= value;
        valueStr = Utility.isWholeNumber(doubleValue) ? String.valueOf((int) doubleValue) : decimalFormat.format(doubleValue);
        editText.setText(valueStr);
    }

    /**
     * Drops the handler reference and finishes; reached from the back button and from message
     * 9999.
     */
    private void quitApp() {
        handler = null;
        finish();
    }

    /**
     * Queries sources for the current machining type in the device language and falls back to
     * "en". With no rows at all, selectedDataSource becomes empty, which makes populateMaterials
     * clear the material as well. The spinner shows the name column, while selection is matched
     * and stored by the DataSource column.
     */
    private void populateDataSources() {
        if (dataSourceCursor != null) dataSourceCursor.close();
        dataSourceCursor = database.queryDataSource(machiningType, localeCode);

        if (dataSourceCursor.getCount() < 1) {
            // if no data for current language, default to "en"
            dataSourceCursor.close();
            dataSourceCursor = database.queryDataSource(machiningType, "en"); 
        }

        // Returns before setAdapter, so the spinner keeps whatever adapter it had.
        if (dataSourceCursor.getCount() < 1) {
            selectedDataSource = "";
            return;
        }

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
            R.layout.simple_spinner_item,
            dataSourceCursor, 
            new String[]{"name"}, 
            new int[]{android.R.id.text1}, 
            SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        dataSourceSpinner.setAdapter(adapter);

        boolean found = false;
        // Reselects the previous source by value, since its position can differ for the other
        // machining type or language.
        if (TextHelper.length(selectedDataSource) > 0) {
            for (int i = 0; i < dataSourceSpinner.getCount(); i++) {
                Cursor rec = (Cursor) dataSourceSpinner.getItemAtPosition(i);
                String data = rec.getString(rec.getColumnIndex("DataSource"));
                if (selectedDataSource.equals(data)) {
                    // found
                    dataSourceSpinner.setSelection(i);
                    found = true;
                    break;
                }
            }
        }

        // Falls back to the first row and records its key, so populateMaterials queries a source
        // the cursor really lists.
        if (found == false) {
            dataSourceSpinner.setSelection(0);
            Cursor rec = (Cursor) dataSourceSpinner.getItemAtPosition(0);
            selectedDataSource = rec.getString(rec.getColumnIndex("DataSource"));
        }
    }

    /**
     * Needs database and selectedDataSource set. Restores the previous material by name when
     * present, else takes the first. Either way selectedMaterialIndex is set first, since
     * loadUnitPowerTable relies on it when the speed and feed fields are overwritten from the
     * table.
     */
    private void populateMaterials() {
        boolean found = false;

        if (TextHelper.length(selectedDataSource) == 0) {
            selectedMaterial = "";
            return;
        }

        if (materialCursor != null) materialCursor.close();
        materialCursor = database.queryTable(selectedDataSource);

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
            R.layout.simple_spinner_item,
            materialCursor, 
            new String[]{"MaterialCut"}, 
            new int[]{android.R.id.text1}, 
            SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        adapter.notifyDataSetChanged();
        materialSpinner.setAdapter(adapter);
        // An empty table leaves the spinner empty and clears the material; the speed and feed
        // fields keep their old values.
        if (materialCursor.getCount() < 1) {
            selectedMaterial = "";
            return;
        }

        if (TextHelper.length(selectedMaterial) > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Cursor rec = (Cursor) materialSpinner.getItemAtPosition(i);
                String data = rec.getString(rec.getColumnIndex("MaterialCut"));
                if (selectedMaterial.equals(data)) {
                    // found
                    materialSpinner.setSelection(i);
                    selectedMaterialIndex = i;
                    fillCuttingFields(i);
                    found = true;
                    break;
                }
            }
        }
        if (found == false) {
            materialSpinner.setSelection(0);
            Cursor rec = (Cursor) materialSpinner.getItemAtPosition(0);
            selectedMaterial = rec.getString(rec.getColumnIndex("MaterialCut"));
            selectedMaterialIndex = 0;
            fillCuttingFields(0);
        }
    }

    /**
     * Must run after every setContentView, since each reference points into the layout inflated
     * there.
     */
    private void bindViews() {
        machiningTypeGroup = findViewById(R.id.radioMachiningType);
        unitSystemGroup = findViewById(R.id.radioUnitSystem);
        dataSourceSpinner = findViewById(R.id.spinnerDataSources);
        materialSpinner = findViewById(R.id.spinnerMaterialsCut);
        toolODEdit = findViewById(R.id.editToolOD);
        toolFlutesEdit = findViewById(R.id.editToolFlutesNumber);
        toolTipRadiusEdit = findViewById(R.id.editToolTipRadius);
        toolConditionSpinner = findViewById(R.id.spinnerToolCondition);
        cutDepthEdit = findViewById(R.id.editCutDepth);
        cutWidthEdit = findViewById(R.id.editCutWidth);
        cuttingSpeedEdit = findViewById(R.id.editCuttingLinearSpeed);
        feedPerFluteEdit = findViewById(R.id.editFeedPerFlute);
        partODEdit = findViewById(R.id.editPartOD);
        feedPerRevolutionEdit = findViewById(R.id.editFeedPerRevolution);

        millRowFirst = findViewById(R.id.tableRow5);
        millRowSecond = findViewById(R.id.tableRow6);
        latheRow = findViewById(R.id.tableRow7);

        cuttingSpeedTitle = findViewById(R.id.titleCuttingLinearSpeed);
        cutDepthTitle = findViewById(R.id.titleCutDepth);
        toolTipRadiusTitle = findViewById(R.id.titleToolTipRadius);
        cutWidthTitle = findViewById(R.id.titleCutWidth);
        feedPerFluteTitle = findViewById(R.id.titleFeedPerFlute);
        toolODTitle = findViewById(R.id.titleToolOD);
        partODTitle = findViewById(R.id.titlePartOD);
        feedPerRevolutionTitle = findViewById(R.id.titleFeedPerRevolution);
        feedrateTitle = findViewById(R.id.titleFeedRate);
        removalRateTitle = findViewById(R.id.titleRemovalRate);
        spindlePowerTitle = findViewById(R.id.titleSpindlePower);
        estimatedRoughnessTitle = findViewById(R.id.titleEstimatedRoughness);

        spindleSpeedText = findViewById(R.id.textSpindleSpeed);
        feedrateText = findViewById(R.id.textFeedrate);
        removalRateText = findViewById(R.id.textRemovalRate);
        spindlePowerText = findViewById(R.id.textSpindlePower);
        estimatedRoughnessText = findViewById(R.id.textEstimatedRoughness);        
    }

    /**
     * Needs materialCursor from populateMaterials. Relies on the query's column order, reading the
     * five columns after MaterialCut by position, and each must hold integer text for
     * Integer.parseInt.
     */
    private void loadUnitPowerTable() {
        int columnIndex = materialCursor.getColumnIndex("MaterialCut");
        materialCursor.moveToPosition(selectedMaterialIndex);

        // the five columns after "MaterialCut" hold the interpolation points
        for (int i=0; i<5; i++) {
            unitPowerPoints[i] = Integer.parseInt(materialCursor.getString(columnIndex+i+1));
        }
    }

    /**
     * Runs updateResults after every change to the field, including changes made by code through
     * setText.
     */
    private void watchField(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                updateResults();
            }
        });
    }

    /**
     * Radio changes only set the mode flag and post a message, so their work runs from the
     * handler; spinner and field changes call updateResults directly.
     */
    private void setListeners() {
        machiningTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than mill counts as lathe.
                machiningType = (checkedId == R.id.mill) ? 1 : 2;
                handler.obtainMessage(10).sendToTarget();
            }
        });

        unitSystemGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                imperial = (checkedId == R.id.imperial);
                handler.obtainMessage(20).sendToTarget();
            }
        });

        dataSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                Cursor rec = (Cursor) dataSourceSpinner.getItemAtPosition(position);
                String data = rec.getString(rec.getColumnIndex("DataSource"));
                // Skips a selection of the current source, as when populateDataSources selects it
                // by code; a new source clears the material so populateMaterials takes its first
                // row.
                if (!data.equals(selectedDataSource)) {
                    selectedDataSource = data;
                    selectedMaterial = "";
                    populateMaterials();
                    updateResults();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> ap) {}
        });

        materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                Cursor rec = (Cursor) materialSpinner.getItemAtPosition(position);
                String data = rec.getString(rec.getColumnIndex("MaterialCut"));
                // populateMaterials has already filled the fields for a material it selected by
                // code, so this guard refills them only for a different material.
                if (!data.equals(selectedMaterial)) {
                    selectedMaterial = data;
                    selectedMaterialIndex = position; // to save current selection position
                    fillCuttingFields(position);
                    updateResults();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> ap) {}
        });

        toolConditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> ap, View view, int position, long id) {
                updateResults();
            }

            @Override
            public void onNothingSelected(AdapterView<?> ap) {}
        });

        watchField(toolODEdit);
        watchField(toolFlutesEdit);
        watchField(toolTipRadiusEdit);
        watchField(cutDepthEdit);
        watchField(cutWidthEdit);
        watchField(cuttingSpeedEdit);
        watchField(feedPerFluteEdit);
        watchField(feedPerRevolutionEdit);
        watchField(partODEdit);
    }

    /**
     * Overwrites the speed field and the feed field of the current machining type from the
     * material row; the other feed field is left as it is. Table values are metric: speed ÷ 0.3048
     * gives ft/min (100 m/min becomes 328.084), and feeds ÷ 25.4 give inches. A negative position
     * reads the row the cursor is already on.
     */
    private void fillCuttingFields(int position) {
        if (position >= 0) {
            materialCursor.moveToPosition(position);
        }

        int columnIndex = materialCursor.getColumnIndex("CuttingLinearSpeed");
        double sfmMin = Double.parseDouble(materialCursor.getString(columnIndex));
        if (imperial) sfmMin /= 0.3048;
        cuttingSpeedEdit.setText(Utility.isWholeNumber(sfmMin) ? String.valueOf((int)sfmMin) : decimalFormat.format(sfmMin));

        if (machiningType == 1) {
            columnIndex = materialCursor.getColumnIndex("FeedPerFlute");
            double feed = Double.parseDouble(materialCursor.getString(columnIndex));
            if (imperial) feed /= 25.4;
            feedPerFluteEdit.setText(Utility.isWholeNumber(feed) ? String.valueOf((int)feed) : decimalFormat.format(feed));
        } else {
            columnIndex = materialCursor.getColumnIndex("FeedPerRevolution");
            double feed = Double.parseDouble(materialCursor.getString(columnIndex));
            if (imperial) feed /= 25.4;
            feedPerRevolutionEdit.setText(Utility.isWholeNumber(feed) ? String.valueOf((int)feed) : decimalFormat.format(feed));            
        }
    }

    @Override
    public void onBackPressed() {
        quitApp();
    }

    /**
     * Rebuilds the layout and rebinds every view and listener, since all view references point
     * into the old layout. Clearing handler makes refreshIfNeeded repost the setup messages, which
     * fill the new layout's lists, fields, labels and results.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initUi();
        handler = null;
        refreshIfNeeded();
    }

    /**
     * The handler is not created here; onResume does that through refreshIfNeeded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();

        CrashReporter.register(this, getString(R.string.app_name), getPackageName(), 3L, 5);        
    }

    /**
     * Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.textAbout).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, 2, 0, R.string.quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the adapters' cursors before the database they were read from.
     */
    @Override
    protected void onDestroy() {
        if (dataSourceCursor != null) dataSourceCursor.close();
        if (materialCursor != null) materialCursor.close();
        closeDatabase();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                showAboutDialog();
                break;
            // Finishes without clearing the handler, unlike quitApp.
            case 2:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The handler is created, and the setup messages posted, only when none exists, so returning
     * to a running screen does not repopulate the lists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reached only through message 40, after updateResults has stored all five strings.
     */
    private void showResults() {
        spindleSpeedText.setText(spindleSpeedValue);
        feedrateText.setText(feedrateValue);
        removalRateText.setText(removalRateValue);
        spindlePowerText.setText(spindlePowerValue);
        estimatedRoughnessText.setText(estimatedRoughnessValue);
    }

    /**
     * Callback for self-posted messages: 10 for a mode change, 20 for a unit change, 30 for
     * labels, 40 to show results, 9999 to quit. Messages run in the order posted, so in
     * refreshIfNeeded the lists from 10 are filled before 30 sets the labels.
     */
    private void createHandler() {
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 9999:
                        quitApp();
                        break;
                    case 10:
                        onMachiningTypeChanged();
                        updateResults();
                        break;
                    case 20:
                        onUnitSystemChanged();
                        updateResults();
                        break;
                    case 40:
                        showResults();
                        break;
                    case 30:
                        updateLabels();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Swaps the visible input rows, then reloads sources for the new type and materials for the
     * chosen source; populateMaterials also refills the speed and feed fields for the new mode.
     */
    void onMachiningTypeChanged() {
        if (machiningType == 1) {
            millRowFirst.setVisibility(View.VISIBLE);
            millRowSecond.setVisibility(View.VISIBLE);
            latheRow.setVisibility(View.GONE);
        } else {
            millRowFirst.setVisibility(View.GONE);
            millRowSecond.setVisibility(View.GONE);
            latheRow.setVisibility(View.VISIBLE);
        }
        // Resetting to 0 keeps the index inside the new, possibly shorter, material list until
        // populateMaterials sets it.
        selectedMaterialIndex = 0;
        populateDataSources();
        populateMaterials();
    }

    /**
     * Runs with imperial already set to the new system by the radio listener. Lengths use 25.4 mm
     * per inch and speed 0.3048 m per foot. Both feed fields and both diameters are converted,
     * including those in hidden rows.
     */
    void onUnitSystemChanged() {
        updateLabels();
        if (!imperial) {
            // from 'imperial' to 'metric'
            multiplyFieldValue(toolODEdit, 25.4);
            multiplyFieldValue(toolTipRadiusEdit, 25.4);
            multiplyFieldValue(cutDepthEdit, 25.4);
            multiplyFieldValue(cutWidthEdit, 25.4);
            multiplyFieldValue(cuttingSpeedEdit, 0.3048);
            multiplyFieldValue(feedPerFluteEdit, 25.4);
            multiplyFieldValue(feedPerRevolutionEdit, 25.4);
            multiplyFieldValue(partODEdit, 25.4);
        } else {
            // from 'metric' to 'imperial'
            divideFieldValue(toolODEdit, 25.4);
            divideFieldValue(toolTipRadiusEdit, 25.4);
            divideFieldValue(cutDepthEdit, 25.4);
            divideFieldValue(cutWidthEdit, 25.4);
            divideFieldValue(cuttingSpeedEdit, 0.3048);
            divideFieldValue(feedPerFluteEdit, 25.4);
            divideFieldValue(feedPerRevolutionEdit, 25.4);
            divideFieldValue(partODEdit, 25.4);        
        }
    }

    /**
     * Nulls the field after closing, so a second call does nothing.
     */
    void closeDatabase() {
        if (database != null) database.closeDatabase();
        database = null;
    }

    /**
     * Appends the current system's unit to each title. The result units follow the compute
     * methods: cm³/min and kW in metric, in³/min and hp in imperial, with roughness ×1000 shown as
     * µm or mil.
     */
    void updateLabels() {
        if (!imperial) {
            cuttingSpeedTitle.setText(getResources().getString(R.string.cut_linear_speed) + " " + getResources().getString(R.string.unit_m_min));
            cutDepthTitle.setText(getResources().getString(R.string.cut_depth) + " " + getResources().getString(R.string.unit_mm));
            toolTipRadiusTitle.setText(getResources().getString(R.string.tool_tip_radius) + " " + getResources().getString(R.string.unit_mm));
            cutWidthTitle.setText(getResources().getString(R.string.cut_width) + " " + getResources().getString(R.string.unit_mm));
            feedPerFluteTitle.setText(getResources().getString(R.string.feed_per_flute) + " " + getResources().getString(R.string.unit_mm));
            toolODTitle.setText(getResources().getString(R.string.tool_OD) + " " + getResources().getString(R.string.unit_mm));
            partODTitle.setText(getResources().getString(R.string.part_OD) + " " + getResources().getString(R.string.unit_mm));
            feedPerRevolutionTitle.setText(getResources().getString(R.string.feed_per_revolution) + " " + getResources().getString(R.string.unit_mm));
            feedrateTitle.setText(getResources().getString(R.string.feedrate) + " " + getResources().getString(R.string.unit_mm_min));
            removalRateTitle.setText(getResources().getString(R.string.removal_rate) + " " + getResources().getString(R.string.unit_cc_min));
            spindlePowerTitle.setText(getResources().getString(R.string.spindle_power) + " " + getResources().getString(R.string.unit_kw));
            estimatedRoughnessTitle.setText(getResources().getString(R.string.estimated_roughness) + " " + getResources().getString(R.string.unit_um));
        } else {
            cuttingSpeedTitle.setText(getResources().getString(R.string.cut_linear_speed) + " " + getResources().getString(R.string.unit_ft_min));
            cutDepthTitle.setText(getResources().getString(R.string.cut_depth) + " " + getResources().getString(R.string.unit_in));
            toolTipRadiusTitle.setText(getResources().getString(R.string.tool_tip_radius) + " " + getResources().getString(R.string.unit_in));
            cutWidthTitle.setText(getResources().getString(R.string.cut_width) + " " + getResources().getString(R.string.unit_in));
            feedPerFluteTitle.setText(getResources().getString(R.string.feed_per_flute) + " " + getResources().getString(R.string.unit_in));
            toolODTitle.setText(getResources().getString(R.string.tool_OD) + " " + getResources().getString(R.string.unit_in));
            partODTitle.setText(getResources().getString(R.string.part_OD) + " " + getResources().getString(R.string.unit_in));
            feedPerRevolutionTitle.setText(getResources().getString(R.string.feed_per_revolution) + " " + getResources().getString(R.string.unit_in));
            feedrateTitle.setText(getResources().getString(R.string.feedrate) + " " + getResources().getString(R.string.unit_in_min));
            removalRateTitle.setText(getResources().getString(R.string.removal_rate) + " " + getResources().getString(R.string.unit_in3_min));
            spindlePowerTitle.setText(getResources().getString(R.string.spindle_power) + " " + getResources().getString(R.string.unit_hp));
            estimatedRoughnessTitle.setText(getResources().getString(R.string.estimated_roughness) + " " + getResources().getString(R.string.unit_mil));
        }
    }

    /**
     * Inflates the layout and rebinds the views; called from onCreate and onConfigurationChanged,
     * so the database is reopened each time.
     */
    void initUi() {
        setContentView(R.layout.activity_main);
        localeCode = LocaleHelper.getLanguage();
        bindViews();
        // Set before setListeners so these checks post no messages. The population comes from
        // message 10 in refreshIfNeeded. They follow machiningType and imperial, which a rebuild
        // after a rotation keeps: mill and metric at the first start.
        machiningTypeGroup.check(machiningType == 1 ? R.id.mill : R.id.lathe);
        unitSystemGroup.check(imperial ? R.id.imperial : R.id.metric);
        // Opened before setListeners, whose spinner callbacks query through it.
        initDatabase();
        setListeners();
        CrashReporter.register(this, getString(R.string.app_name), getPackageName(), 0L, 2);        
    }

    /**
     * Message 10 runs onMachiningTypeChanged, which fills the sources, materials and fields, and
     * then updateResults; message 30 sets the labels for the current units.
     */
    void refreshIfNeeded() {
        if (handler == null) {
            createHandler();
            handler.obtainMessage(10).sendToTarget();
            handler.obtainMessage(30).sendToTarget();
        }
    }
}
