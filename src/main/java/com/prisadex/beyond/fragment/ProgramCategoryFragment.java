/*
 * Lists the programs of the category stored in the session as tappable rows and opens the program
 * runner for the row tapped. initUI reads the category, chooses the custom, frequently used or
 * standard program list, and hands it to loadPrograms. loadPrograms filters that list and builds
 * one row per program, recording each row's image id in buttonIdMap. onClick turns the tapped id
 * back into a program name, stores it in the session and pushes ProgramRunner.
 */
package com.prisadex.beyond.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prisadex.beyond.HomeActivity;
import com.prisadex.beyond.R;
import com.prisadex.beyond.model.OMIProgram;
import com.prisadex.beyond.model.SharedSessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProgramCategoryFragment extends Fragment implements View.OnClickListener {

    private View contentView = null;
    private LinearLayout layout = null;
    /**
     * Maps each row's clickable image id to its program name; addProgramButton fills it and
     * onClick reads it.
     */
    private Map<Integer, String> buttonIdMap = null;

    public ProgramCategoryFragment(){
        super();
        buttonIdMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_program_category, container, false);
        layout = contentView.findViewById(R.id.programsLinearLayout);
        initUI();
        return contentView;
    }

    private void loadPrograms(ArrayList<OMIProgram> programs, String category){
        // Cleared so the map holds only the ids of the rows built in this pass.
        buttonIdMap.clear();

        int lastId = -1;
        for(int i = 0; i < programs.size(); i++) {
            OMIProgram program = programs.get(i);
            String programCategory = program.category;

            // For history every program in the list is shown. Any other category keeps only
            // programs whose category is exactly equal, so sleep matches a program tagged sleep
            // but not one tagged Sleep.
            if(category.equals("history") || programCategory.equals(category))  {
                lastId = addProgramButton(program, lastId);
            }
        }
    }

    /**
     * Each label gets a generated id because ConstraintSet addresses views by id.
     */
    private TextView addTextView(ConstraintLayout layout, String text, float size) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        label.setId(View.generateViewId());
        layout.addView(label);

        return label;
    }

    /**
     * Builds one row: a clickable background image, the name at its top left, and the duration
     * stacked above the frequency at its bottom right. Returns the row's id.
     */
    private int addProgramButton(OMIProgram program, int lastId) {
        LinearLayout.LayoutParams programLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        String programName = program.name;
        // For example, a duration of 20 gives 20 mins, a fixed program at 7.83 shows Fixed 7.83
        // Hz, and a range from 4 to 8 shows Range 4 - 8 Hz.
        String duration = String.format("%d mins", program.duration);
        boolean isFixed = program.freqType == OMIProgram.FREQUENCY_TYPE.Fixed;
        String freq = isFixed ? String.format("Fixed %s Hz", formatFrequency(program.freqMin)) :
                String.format("Range %s - %s Hz", formatFrequency(program.freqMin), formatFrequency(program.freqMax));

        ConstraintLayout programLayout = new ConstraintLayout(getContext());
        programLayout.setId(View.generateViewId());
        programLayout.setLayoutParams(programLayoutParams);

        ImageView img = new ImageView(getContext());
        img.setLayoutParams(programLayoutParams);
        img.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_program_list));
        img.setClickable(true);
        img.setOnClickListener(this);
        int imgId = View.generateViewId();
        img.setId(imgId);
        programLayout.addView(img);

        TextView programNameLabel = addTextView(programLayout, programName, 22);
        TextView durationLabel = addTextView(programLayout, duration, 20);
        TextView freqLabel = addTextView(programLayout, freq, 20);

        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the constraints of the children already added, so the connections below are
        // added to them when applyTo runs.
        constraintSet.clone(programLayout);
        constraintSet.connect(programNameLabel.getId(), ConstraintSet.TOP, img.getId(), ConstraintSet.TOP, 75);
        constraintSet.connect(programNameLabel.getId(), ConstraintSet.LEFT, img.getId(), ConstraintSet.LEFT, 40);

        // The duration is anchored to the top of the frequency label, so it always sits just above
        // it.
        constraintSet.connect(durationLabel.getId(), ConstraintSet.BOTTOM, freqLabel.getId(), ConstraintSet.TOP, 25);
        constraintSet.connect(durationLabel.getId(), ConstraintSet.RIGHT, img.getId(), ConstraintSet.RIGHT, 40);

        constraintSet.connect(freqLabel.getId(), ConstraintSet.BOTTOM, img.getId(), ConstraintSet.BOTTOM, 75);
        constraintSet.connect(freqLabel.getId(), ConstraintSet.RIGHT, img.getId(), ConstraintSet.RIGHT, 40);
        constraintSet.applyTo(programLayout);

        layout.addView(programLayout);
        // Only the image is clickable, so only its id is mapped.
        buttonIdMap.put(imgId, programName);

        return programLayout.getId();
    }

    /**
     * Whole values print without decimals and all others with two; for example, 10.0 gives 10 and
     * 7.5 gives 7.50.
     */
    private String formatFrequency(double val) {
        if(val == Math.round(val))
            return String.format("%d", (int) val);
        else
            return String.format("%.02f", val);
    }

    private void initUI() {
        SharedSessionInfo sharedSessionInfo = SharedSessionInfo.currentSession(getContext());
        String category = sharedSessionInfo.getCategory();

        TextView programTitleLabel = contentView.findViewById(R.id.programsTitle);
        if(category.equals("custom")) {
            programTitleLabel.setText("Custom Programs");

            ArrayList<OMIProgram> customPrograms = sharedSessionInfo.loadCustomPrograms(getContext());
            loadPrograms(customPrograms, "custom");
        } else if(category.equals("history")) {
            programTitleLabel.setText("Frequently Used");

            ArrayList<OMIProgram> frequentPrograms = sharedSessionInfo.loadFrequentPrograms(getContext());
            loadPrograms(frequentPrograms, "history");
        } else {
            // Any other category is title-cased from its stored name, so sleep becomes Sleep. An
            // empty name leaves the layout's own title in place.
            if(category.length() > 0)
                programTitleLabel.setText(category.substring(0,1).toUpperCase() + category.substring(1));

            ArrayList<OMIProgram> programs = sharedSessionInfo.loadStandardPrograms(getContext());
            loadPrograms(programs, category);
        }
    }

    @Override
    public void onClick(View view) {
        // Looks up the program that belongs to the tapped image.
        String programName = buttonIdMap.get(view.getId());


        SharedSessionInfo sharedSessionInfo = SharedSessionInfo.currentSession(getContext());
        // ProgramRunner learns which program to run from the session, so the name is stored before
        // the runner is pushed.
        sharedSessionInfo.setProgram(programName);

        ((HomeActivity) getActivity()).pushFragment(new ProgramRunner());
    }
}
