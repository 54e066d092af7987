package com.prisadex.beyond.util;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Carries the name of a just saved custom program from the editor to HomeActivity.
 */
public class ProgramNameViewModel extends ViewModel {
    private final MutableLiveData<String> programName = new MutableLiveData<>();

    public LiveData<String> getProgramName() {
        return programName;
    }

    public void setProgramName(String name) {
        programName.setValue(name);
    }
}
