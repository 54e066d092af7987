/*
 * Shows one tappable button for each program category the session supplies and opens the program
 * list for the category chosen. loadCategories builds a button per category name and records each
 * button image's id in buttonIdMap. onClick maps the tapped id back to its category and stores it
 * in the session. It then pushes ProgramCategoryFragment, which reads that category when it builds
 * its list.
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
import com.prisadex.beyond.model.SharedSessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProgramCategorySelectionFragment extends Fragment implements View.OnClickListener {

    private View contentView = null;
    private LinearLayout layout = null;
    /**
     * Maps each button image's id to its category name; addCategoryButton fills it and onClick
     * reads it.
     */
    private Map<Integer, String> buttonIdMap = null;

    public ProgramCategorySelectionFragment(){
        super();
        buttonIdMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_program_category_selection, container, false);
        layout = contentView.findViewById(R.id.categoriesLayout);
        initUI();
        return contentView;
    }

    private void loadCategories(){
        ArrayList<String> categories = SharedSessionInfo.currentSession(getContext()).loadProgramCategories(getContext());
        // Cleared so the map holds only the buttons built in this pass.
        buttonIdMap.clear();

        int last = R.id.categoriesTitle;
        for(int i = 0; i < categories.size(); i++){
            String category = categories.get(i);
            last = addCategoryButton(category, last);
        }
    }

    /**
     * Builds a row with a full-width selector image and the category name centred over it, and
     * returns the row's id.
     */
    private int addCategoryButton(String category, int last){
        ViewGroup.MarginLayoutParams programLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ConstraintLayout programLayout = new ConstraintLayout(getContext());
        programLayout.setId(View.generateViewId());
        programLayout.setLayoutParams(programLayoutParams);

        ImageView img = new ImageView(getContext());

        // ConstraintSet addresses views by id, so each child gets a generated id before the set is
        // cloned.
        int imgId = View.generateViewId();
        img.setId(imgId);
        img.setLayoutParams(programLayoutParams);
        img.setClickable(true);
        img.setOnClickListener(this);
        img.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_main_selector));

        programLayout.addView(img);

        TextView textView = new TextView(getContext());
        textView.setId(View.generateViewId());
        textView.setText(category);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        programLayout.addView(textView);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(programLayout);
        // Connecting all four sides of the label to the image centres it both horizontally and
        // vertically.
        constraintSet.connect(textView.getId(), ConstraintSet.LEFT, img.getId(), ConstraintSet.LEFT);
        constraintSet.connect(textView.getId(), ConstraintSet.RIGHT, img.getId(), ConstraintSet.RIGHT);
        constraintSet.connect(textView.getId(), ConstraintSet.TOP, img.getId(), ConstraintSet.TOP);
        constraintSet.connect(textView.getId(), ConstraintSet.BOTTOM, img.getId(), ConstraintSet.BOTTOM);

        constraintSet.applyTo(programLayout);

        layout.addView(programLayout);
        buttonIdMap.put(imgId, category);

        return programLayout.getId();
    }

    private void initUI() {
        loadCategories();
    }

    @Override
    public void onClick(View view) {
        String category = buttonIdMap.get(view.getId());

        SharedSessionInfo sharedSessionInfo = SharedSessionInfo.currentSession(getContext());
        // Stored before the push because ProgramCategoryFragment reads the category from the
        // session in its initUI.
        sharedSessionInfo.setCategory(category);

        ((HomeActivity) getActivity()).pushFragment(new ProgramCategoryFragment());
    }
}
