/*
 * Keeps one process-wide session object, created lazily by currentSession, that tracks the
 * selected user, the chosen program category and program name, and an app-level program state
 * string. User records, together with their custom programs and history, are read and written
 * through DBManager, and the last-used user name is kept in the OMIBeyond shared preferences.
 * Custom programs and history live on the current User as JSON strings. Program methods parse them
 * with OMIProgram.fromJSONObject and write them back as whole strings, so most program and history
 * methods need a current user to be selected first. Standard programs and categories come from the
 * "programs" JSON resource.
 */
package com.prisadex.beyond.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenrelia.util.dbmanaer.DBManager;
import com.prisadex.beyond.util.JSONUtils;
import com.prisadex.beyond.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This is just a singleton class that is straddled around the application to hold and access various information

public class SharedSessionInfo {
    private final static String MY_PREFS_NAME = "OMIBeyond";
    /**
     * Set on the first currentSession call and never replaced afterwards.
     */
    private static SharedSessionInfo _sharedSession = null;
    private User currentUser = null;
    /**
     * Replaced from the database by getUserList before each scan, so the lookups below iterate
     * whatever DBManager returns at that moment.
     */
    private Vector<User> userList = null;
    private String programCategory;
    private String selectedProgram;
    private String programState = "Idle";
    /**
     * Rebuilt from currentUser.programHistory by loadProgramHistory before each use. updateHistory
     * mutates it and saveHistory writes it back.
     */
    private ArrayList<ProgramHistoryItem> programHistory;

    /**
     * init runs only on the first call, so the "users" preference is cleared once per process.
     */
    public static SharedSessionInfo currentSession(Context context) {
        if (_sharedSession == null) {
            _sharedSession = new SharedSessionInfo();
            _sharedSession.init(context);
        }
        return _sharedSession;
    }

    /**
     * Uses commit, which writes synchronously, before the session is handed out.
     */
    private void init(Context context) {
        //Clear the users
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove("users");
        editor.commit();
    }

    boolean existingUser(String userName) {
        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            if (userIt.userName.equals(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When verifyNotExisting is false, no name check is made. On success the new user becomes
     * current, and its name is remembered for the next launch.
     */
    public boolean signupUser(String userName, boolean verifyNotExisting, Context context) {
        if (verifyNotExisting && existingUser(userName)) {
            return false;
        }

        currentUser = new User();
        currentUser.userName = userName;
        DBManager.sharedInstance().insertUser(currentUser);
        // Save the last created user for login next time
        saveUserLogin(userName, context);
        return true;
    }


    /**
     * Each call queries DBManager and replaces the cached userList reference, which the callers
     * then iterate.
     */
    Vector<User> getUserList() {
        userList = DBManager.sharedInstance().fetchUserList();
        return userList;
    }

    /**
     * Matches by exact name. The first match becomes current, has its details loaded and is saved
     * as the login name. The method returns false and leaves currentUser unchanged when no name
     * matches.
     */
    public boolean tryLoginUser(String userName, Context context) {
        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            if (userIt.userName.equals(userName)) {
                currentUser = userIt;
                DBManager.sharedInstance().loadUserDetails(currentUser);
                // Save the user name in the prefs so it can be read in at login time.
                saveUserLogin(userName, context);
                return true;
            }
        }
        return false;
    }

    /**
     * savedUserName is the key that selectAppropiateUser reads back through getSavedUserLogin.
     */
    private void saveUserLogin(String userName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("savedUserName", userName);
        editor.commit();
    }

    /**
     * Returns an empty string when no name was ever saved.
     */
    public String getSavedUserLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String savedUserNameStr = prefs.getString("savedUserName", "");
        return savedUserNameStr;
    }

    public String getUserName() {
        if (currentUser != null) {
            return currentUser.userName;
        }
        return "";
    }

    /**
     * -1 stands for no current user, matching the guest convention in selectUserWithId.
     */
    public int getUserId() {
        if (currentUser != null) {
            return currentUser.userId;
        }

        return -1;
    }

    /**
     * Walks the list in database order, remembering the previous entry's id; when that previous id
     * equals the current user's, the present entry is the next one. For example, with ids 3, 7, 9
     * and current 7 it returns 9, while current 9 (the last entry) or an id not in the list
     * returns -1.
     */
    public int getNextUserId() {
        if (currentUser == null) {
            return -1;
        }
        int wantedUserId = -1;
        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            if (currentUser.userId == wantedUserId) {
                // A previous iteration had found this as the actual next user
                return userIt.userId;
            }
            wantedUserId = userIt.userId;
        }
        return -1;
    }

    /**
     * Returns the id seen just before the current user. For example, with ids 3, 7, 9 and current
     * 7 it returns 3, and current 3 (the first entry) returns -1, which selectUserWithId treats as
     * the guest.
     */
    public int getPreviousUserId() {
        if (currentUser == null) {
            return -1;
        }
        int lastUserId = -1;
        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            if (currentUser.userId == userIt.userId) {
                // We found the current user, so return last userId
                return lastUserId;
            }
            lastUserId = userIt.userId;
        }
        return -1;
    }

    /**
     * Does nothing for the guest; otherwise stores the photo on the current user and passes the
     * user to DBManager.updateUser.
     */
    public void setUserPhoto(Bitmap photo) {
        if (currentUser != null) {
            currentUser.photo = photo;
            DBManager.sharedInstance().updateUser(currentUser);
        }
    }

    /**
     * Fetches the photo through DBManager rather than from the in-memory field, which
     * selectUserWithId may have cleared. Returns null when no user has that id.
     */
    public Bitmap getPhotoForUserId(int userId) {
        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            if (userId == userIt.userId) {
                return DBManager.sharedInstance().getPhotoForUser(userIt);
            }
        }
        return null;
    }

    /**
     * Builds "versionName(versionCode)" and appends the APK manifest entry's timestamp in the
     * default date format; for example, versionName 1.2 and versionCode 5 start the string with
     * 1.2(5). Any exception is swallowed, so the result may hold only the version part or be
     * empty.
     */
    public static String getAppVersionNumber(Context context) {
        String version = "";
        final PackageManager packageManager = context.getPackageManager();
        try {
            String packageName = context.getPackageName();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            ZipFile zipfile = new ZipFile(applicationInfo.sourceDir);
            ZipEntry ze = zipfile.getEntry("META-INF/MANIFEST.MF");
            zipfile.close();
            long time = ze.getTime();
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
            Date current = new Date(time);
            String out = sdf.format(current);
            version += " " + out;

        } catch (Exception e) {
            // just suppress
        }
        return version;
    }

    /**
     * Renames the current user in the database and updates the remembered login name, so the next
     * selectAppropiateUser finds the renamed user.
     */
    public void changeUsername(String userName, Context context) {
        if (currentUser == null) {
            return;
        }
        currentUser.userName = userName;
        DBManager.sharedInstance().updateUser(currentUser);

        // Update the string in preferences/user defaults
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("savedUserName", userName);
        editor.commit();

    }

    /**
     * Only the user list is reloaded here; currentUser itself is not cleared.
     */
    public void deleteUser() {
        if (currentUser != null) {
            DBManager.sharedInstance().deleteUser(currentUser);
            userList = null;
            getUserList();
        }
    }


    /**
     * True when the database holds no users.
     */
    public boolean isEmptyDatabase() {
        userList = getUserList();
        return userList.isEmpty();
    }

    /**
     * A user whose name equals the saved login wins; otherwise the first user in list order is
     * chosen. For example, with users "a"(1) and "b"(2) and saved name "b", the first pass sets 1
     * and the second overwrites it with 2. With no users the id stays -1 and the guest is
     * selected.
     */
    public void selectAppropiateUser(Context context) {
        // read the appropriate one from the preferences
        String savedUserName = getSavedUserLogin(context);
        int wantedId = -1;
        // iterate through the list, find the user with the same id
        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            if (!savedUserName.isEmpty()) {
                if (userIt.userName.equals(savedUserName)) {
                    wantedId = userIt.userId;
                }
            }
            // otherwise select first user
            if (wantedId == -1) {
                wantedId = userIt.userId;
            }
        }
        selectUserWithId(context, wantedId);
    }

    // The wantedUserId equals -1 if the user wanted to select the "special" guest/no user.
    public void selectUserWithId(Context context, int wantedUserId) {
        // -1 returns before any list lookup, so selecting the guest loads no user details and
        // writes no preferences.
        if (wantedUserId == -1) {
            // this selects the guest
            currentUser = null;
            return;
        }

        getUserList();
        for (int i = 0; i < userList.size(); i++) {
            User userIt = userList.get(i);
            // A wanted id that is not in the list leaves currentUser as it was.
            if (userIt.userId == wantedUserId && currentUser != userIt) {
                // set the current User, do not delete any photos (or reload them)
                currentUser = userIt;
            } else {
                // remove the photos from the rest of the users, because they are heavy
                // if needed, they will be loaded again
                userIt.photo = null;
            }
        }
        // Runs for any non-null current user, including one kept from before, so its details are
        // reloaded and its login name is saved again.
        if (currentUser != null) {
            // Save the user name in the prefs so it can be read in at login time.
            saveUserLogin(currentUser.userName, context);
            // Over here, it is possible to populate whatever heavy things we want to
            // related to this user
            DBManager.sharedInstance().loadUserDetails(currentUser);
        }
    }

    /**
     * A null category is logged and ignored, so the previous category stays.
     */
    public void setCategory(String programCategory) {
        if (programCategory == null) {
            Log.e("OMIBeyond", "unable to set null program category");
            return;
        }
        this.programCategory = programCategory;
    }

    /**
     * Never returns null; an unset category reads as an empty string.
     */
    public String getCategory() {
        if (programCategory == null) {
            return "";
        }
        return programCategory;
    }


    public void setProgram(String programName) {
        this.selectedProgram = programName;
    }

    public String getProgram() {
        return selectedProgram;
    }

    /**
     * Dereferences currentUser, so every path through here needs a selected user.
     */
    private String getCustomPrograms() {
        return currentUser.customPrograms;
    }


    /**
     * Picks the source list by category, then matches by name. For "history" any program category
     * matches, because the frequent list mixes standard and custom entries. Returns null when
     * nothing matches.
     */
    public OMIProgram loadProgram(Context context, String name, String category) {
        ArrayList<OMIProgram> programList;
        if (category.equals("history")) {
            programList = loadFrequentPrograms(context);
        } else if (category.equals("custom")) {
            // if it is a custom program, then load from custom
            programList = loadCustomPrograms(context);
        } else {
            // Otherwise, load from the standard programs
            programList = loadStandardPrograms(context);
        }
        for (int i = 0; i < programList.size(); i++) {
            OMIProgram program = programList.get(i);
            if (program.category.equals(category) || category.equals("history")) {
                // only compare the name if the category matches
                if (program.name.equals(name)) {
                    return program;
                }
            }
        }

        return null;
    }

    /**
     * Works on a copy of the custom list, removes the first program with that name, and rewrites
     * the whole custom JSON only when a match was found.
     */
    public boolean deleteProgram(Context context, String programName) {
        ArrayList<OMIProgram> programList = new ArrayList<OMIProgram>(loadCustomPrograms(context));

        boolean found = false;
        for (int i = 0; i < programList.size(); i++) {
            OMIProgram program = programList.get(i);
            if (program.name.equals(programName)) {
                programList.remove(i);
                found = true;
                break;
            }
        }
        if (found) {
            Log.i(Logger.TAG, "deleting program with name " + programName);
            saveProgramsAsCustom(programList);
        } else {
            Log.e("OMIBeyond", "unable to delete program with name " + programName);
        }
        return found;
    }

    /**
     * Linear scan that returns the first program with an equal id, or null.
     */
    public OMIProgram findProgramByIdInPrograms(ArrayList<OMIProgram> programList, String programId) {
        for (int i = 0; i < programList.size(); i++) {
            OMIProgram program = programList.get(i);
            if (program.programId.equals(programId)) {
                return program;
            }
        }
        return null;
    }

    /**
     * Custom programs shadow standard ones: an id present in both resolves to the custom program.
     */
    public OMIProgram findProgramById(Context context, String programId) {
        ArrayList<OMIProgram> customProgramList = loadProgramsFromJson(getCustomPrograms());
        OMIProgram program = findProgramByIdInPrograms(customProgramList, programId);
        // if we find it in the custom program list, return that
        if (program != null) {
            return program;
        }
        String rawJson = JSONUtils.loadJSONFromResource(context, "programs");
        ArrayList<OMIProgram> regularProgramList = loadProgramsFromJson(rawJson);
        return findProgramByIdInPrograms(regularProgramList, programId);
    }

    /**
     * Bumps count and date on a matching entry, or appends a new entry with count 1. The same pass
     * tracks the oldest dated entry, so when more than 60 entries exist the oldest is dropped
     * before appending; the list therefore tops out at 61.
     */
    public void updateHistory(Context context, String programId, String programCategory){
        double earliestDate = System.currentTimeMillis();
        int earliestIndex = -1;

        loadProgramHistory(context);
        boolean insertNewRecord = true;
        for (int i=0; i< programHistory.size(); i++) {
            ProgramHistoryItem item = programHistory.get(i);
            if (item.programId.equals(programId)) {
                insertNewRecord = false;
                item.count++;
                item.date = System.currentTimeMillis();
            }
            if (item.date < earliestDate) {
                earliestDate = item.date;
                earliestIndex = i;
            }
        }

        if (insertNewRecord) {
            if (programHistory.size() > 60) {
                // if it is already larger than 60, we need to delete the element at the earliest index
                programHistory.remove(earliestIndex);
            }
            ProgramHistoryItem item = new ProgramHistoryItem();
            item.programId = programId;
            item.programCategory = programCategory;
            item.count = 1;
            item.date = System.currentTimeMillis();
            programHistory.add(item);
        }

        saveHistory();
    }

    /**
     * Each loop pass rebuilds the wrapper {"history": [...]} and stores it on the current user, so
     * after the last pass the stored string holds every item. An empty history writes nothing.
     */
    public void saveHistory(){
        JSONArray historyForJSON = new JSONArray();
        try {
            for (int i=0; i< programHistory.size(); i++) {
                ProgramHistoryItem item = programHistory.get(i);
                JSONObject itemJSON = new JSONObject();
                itemJSON.put("id", item.programId);
                itemJSON.put("category", item.programCategory);
                itemJSON.put("count", item.count);
                itemJSON.put("date", item.date);
                historyForJSON.put(itemJSON);

                JSONObject finalReper = new JSONObject();
                finalReper.put("history", historyForJSON);

                currentUser.programHistory = finalReper.toString();
                DBManager.sharedInstance().updateHistoryForUser(currentUser);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on programId, whereas saveCustomProgram and deleteProgram match on name.
     */
    public boolean customProgramExists(Context context, String programId) {
        ArrayList<OMIProgram> customProgramList = loadCustomPrograms(context);
        for (int i = 0; i < customProgramList.size(); i++) {
            OMIProgram entry = customProgramList.get(i);
            if (entry.programId.equals(programId)) {
                return true;
            }
        }
        return false;
    }

    // We can pass in just the actual custom programs as an array, and don't have to specifiy the custom string
    private void saveProgramsAsCustom(ArrayList<OMIProgram> customPrograms) {
        // Replaces the user's entire custom-program string with {"programs": [...]}, the shape
        // loadProgramsFromJson expects. A JSONException leaves the stored string unchanged,
        // because the assignment comes after every put.
        try {
            JSONArray programList = new JSONArray();
            for (int i = 0; i < customPrograms.size(); i++) {
                OMIProgram programIt = customPrograms.get(i);
                JSONObject ourProgram = programIt.toJSON();
                programList.put(ourProgram);
            }
            JSONObject finalRepr = new JSONObject();
            finalRepr.put("programs", programList);

            currentUser.customPrograms = finalRepr.toString();
            DBManager.sharedInstance().updateCustomProgramsForUser(currentUser);

        } catch (JSONException e) {
           e.printStackTrace();
        }

    }

    /**
     * Only programs whose category is "custom" are stored. Every existing entry with the same name
     * is replaced by the given program, and the program is appended when no name matches.
     */
    public void saveCustomProgram(Context context, OMIProgram program) {
        // You cannot save a program that is not custom
        if (!program.category.equals("custom")) {
            return;
        }
        ArrayList<OMIProgram> customPrograms = loadCustomPrograms(context);

        boolean addNew = true;
        for (int i = 0; i < customPrograms.size(); i++) {
            OMIProgram programIt = customPrograms.get(i);
            if (programIt.name.equals(program.name)) {
                // this is a match, set it to the existing program
                customPrograms.set(i, program);
                addNew = false;
            }
        }
        if (addNew) {
            customPrograms.add(program);
        }
        saveProgramsAsCustom(customPrograms);
    }

    /**
     * Always resets programHistory to a fresh list first. A null string means no history, and a
     * parse error keeps the items read before it.
     */
    private void loadProgramHistory(Context context){
        String historyStr = currentUser.programHistory;
        programHistory = new ArrayList<ProgramHistoryItem>();
        if (historyStr == null) {
            return;
        }
        try {
            JSONObject programHistoryJSON = new JSONObject(historyStr);
            JSONArray historyJSONArr = programHistoryJSON.getJSONArray("history");
            programHistory = new ArrayList<ProgramHistoryItem>();
            // Make ProgramHistoryItem for each one
            for (int i = 0; i < historyJSONArr.length(); i++) {
                JSONObject thisHistItem = historyJSONArr.getJSONObject(i);
                ProgramHistoryItem item = new ProgramHistoryItem();
                item.count = thisHistItem.getInt("count");
                item.programId = thisHistItem.getString("id");
                item.programCategory = thisHistItem.getString("category");
                item.date = thisHistItem.getDouble("date");
                programHistory.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // The most recent program first, followed by up to four of the most used ones
    private ArrayList<ProgramHistoryItem> getFrequentPrograms(Context context){
        loadProgramHistory(context);

        if (programHistory == null) {
            return new ArrayList<ProgramHistoryItem>();
        }
        ArrayList<ProgramHistoryItem> frequentPrograms = new ArrayList<ProgramHistoryItem>(programHistory);
        // Sort the whole thing by date
        Collections.sort(frequentPrograms, new Comparator<ProgramHistoryItem>() {
            public int compare(ProgramHistoryItem a, ProgramHistoryItem b) {
                return -Double.compare(a.date, b.date);
            }
        });

        ArrayList<ProgramHistoryItem> mostRecentAndFrequent = new ArrayList<ProgramHistoryItem>();
        // Save the most recent one
        if (!(frequentPrograms.size() <= 0)) {
            mostRecentAndFrequent.add(frequentPrograms.get(0));
            // remove index 0 before we sort
            frequentPrograms.remove(0);
        }

        // now sort it by item count, descending
        Collections.sort(frequentPrograms, new Comparator<ProgramHistoryItem>() {
            public int compare(ProgramHistoryItem a, ProgramHistoryItem b) {
                return -Long.compare(a.count, b.count);
            }
        });

        // The result holds at most five entries: the most recent one plus up to four by count.
        final int numberPrograms = 4;
        for (int i = 0; i < numberPrograms; i++) {
            if (i >= frequentPrograms.size()) {
                break;
            }
            mostRecentAndFrequent.add(frequentPrograms.get(i));
        }

        return mostRecentAndFrequent;
    }

    /**
     * Expects {"programs": [...]}. Null gives an empty list, and a malformed entry stops parsing,
     * returning the programs read before it.
     */
    private ArrayList<OMIProgram> loadProgramsFromJson(String body) {
        ArrayList<OMIProgram> programList = new ArrayList<OMIProgram>();
        try {
            if (body == null) {
                return programList;
            }
            JSONObject presetJSON = new JSONObject(body);
            JSONArray programs = presetJSON.getJSONArray("programs");
            for (int i = 0; i < programs.length(); i++) {
                JSONObject programDict = programs.getJSONObject(i);
                OMIProgram thisProgram = OMIProgram.fromJSONObject(programDict);
                programList.add(thisProgram);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return programList;
    }

    /**
     * Follows the same shape rule as loadProgramsFromJson but for a "categories" string array. A
     * missing key or a bad entry silently yields what was read so far.
     */
    private ArrayList<String> loadCategoriesFromJson(String body) {
        ArrayList<String> categories = new ArrayList<String>();
        try {
            if (body == null) {
                return categories;
            }
            JSONObject presetJSON = new JSONObject(body);
            JSONArray categories_JSON = presetJSON.getJSONArray("categories");
            for (int i = 0; i < categories_JSON.length(); i++) {
                String categoryStr = categories_JSON.getString(i);
                categories.add(categoryStr);
            }

        } catch (JSONException e) {
            // no categories available
        }
        return categories;
    }


    public ArrayList<OMIProgram> loadStandardPrograms(Context context) {
        String resourceName = "programs";
        String rawJson = JSONUtils.loadJSONFromResource(context, resourceName);

        // Parses the "programs" resource afresh on every call, so each call returns new OMIProgram
        // objects.
        return currentSession(context).loadProgramsFromJson(rawJson);
    }

    /**
     * Parses the current user's stored custom string; a user with none yields an empty list.
     */
    public ArrayList<OMIProgram> loadCustomPrograms(Context context) {
        ArrayList<OMIProgram> customPrograms = currentSession(context).loadProgramsFromJson(currentSession(context).getCustomPrograms());
        return customPrograms;
    }

    private OMIProgram findProgram(ArrayList<OMIProgram> progList, String programId) {
        for (int i = 0; i < progList.size(); i++) {
            OMIProgram program = progList.get(i);
            if (program.programId.equals(programId)) {
                return program;
            }
        }
        return null;
    }


    /**
     * Keeps the order from getFrequentPrograms. Entries whose program cannot be found in the
     * custom or standard list are skipped, so the result can be shorter.
     */
    public ArrayList<OMIProgram> loadFrequentPrograms(Context context) {
        // first load the frequent programs (JSON)
        ArrayList<ProgramHistoryItem> freqProgList = getFrequentPrograms(context);

        // first load standard programs
        ArrayList<OMIProgram> standardProgramList = loadStandardPrograms(context);

        // then load custom programs
        ArrayList<OMIProgram> customProgramList = loadCustomPrograms(context);

        // now create a programList again
        ArrayList<OMIProgram> programList = new ArrayList<OMIProgram>();

        // now iterate through the frequent programs until we find the program with the same id
        for (int i = 0; i < freqProgList.size(); i++) {
            ProgramHistoryItem programHistItem = freqProgList.get(i);
            OMIProgram programIt = null;
            // The category decides which list is searched: "custom" history items look only in the
            // user's custom programs, and all others look in the standard resource.
            if (programHistItem.programCategory.equals("custom")) {
                programIt = findProgram(customProgramList, programHistItem.programId);
            } else {
                programIt = findProgram(standardProgramList, programHistItem.programId);
            }
            // If we found a matching program, add it to the list
            if (programIt != null) {
                programList.add(programIt);
            }
        }

        return programList;
    }

    /**
     * Reads the category list from the same "programs" resource that holds the standard programs.
     */
    public ArrayList<String> loadProgramCategories(Context context) {
        String resourceName = "programs";
        String rawJson = JSONUtils.loadJSONFromResource(context, resourceName);

        return loadCategoriesFromJson(rawJson);
    }


    public String getProgramState() {
        return programState;
    }

    public void resetHandles(Context context) {
    }

    /**
     * A free-form string that starts as "Idle"; each change is logged.
     */
    public void setProgramState(String programState) {
        this.programState = programState;
        Log.i(Logger.TAG, "setting app level program state: " + programState);
    }


}
