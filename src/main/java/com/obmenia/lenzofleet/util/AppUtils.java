/*
 * Filters stored media-upload records down to the current user's and removes a given record from a
 * list in place.
 */
package com.obmenia.lenzofleet.util;

import android.text.TextUtils;

import com.obmenia.lenzofleet.core.domain.CrudMediaFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUtils {

    public static List<CrudMediaFile> getUserUploadList() {
        List<CrudMediaFile> mediaFileList = PreferenceUtils.getCrudMediaFiles();
        List<CrudMediaFile> userFileList  = new ArrayList<>();

        for (CrudMediaFile mediaFile : mediaFileList) {
            // The signed-in user's email is compared exactly; records with a null email match only
            // when that email is also null.
            if (TextUtils.equals(mediaFile.getUserEmail(), PreferenceUtils.getUser().getEmail())) {
                userFileList.add(mediaFile);
            }
        }

        return userFileList;
    }

    public static ArrayList<CrudMediaFile> removedFileList(CrudMediaFile crud_media_file, ArrayList<CrudMediaFile> file_list) {

        // Removes every equal entry, not only the first, and returns the same list it was given.
        Iterator<CrudMediaFile> it = file_list.iterator();
        while (it.hasNext()) {
            CrudMediaFile current = it.next();

            if (current.equals(crud_media_file)) {
                it.remove();
            }
        }

        return file_list;
    }

}
