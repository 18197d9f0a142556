/*
 * Keeps two process-wide static lists of scene names and file names; clearArrayList empties both
 * together, and nothing here keeps them the same length.
 */
package com.calrarex.amie.local.response;

import java.util.ArrayList;

public class sceneListResponse {

    public static ArrayList<String> sceneList = new ArrayList<>();
    public static ArrayList<String> sceneFileNames = new ArrayList<>();

    public static void clearArrayList() {
        sceneFileNames.clear();
        sceneList.clear();

    }

}
