/*
 * Menu entry with a fixed id, a title and an optional icon, whose selection is read from a stored
 * preference rather than from its own flag.
 */
package com.obmenia.lenzofleet.core.domain;

import com.obmenia.lenzofleet.util.PreferenceUtils;

public class EntryItem implements Item{

    private boolean isSelected = false;
    public final String title;
    public final int id;
    private int iconId;

    public EntryItem(int id,String title) {
        this.id=id;
        this.title = title;
    }
    public EntryItem(int id,String title,int icon) {
        this.id=id;
        this.title = title;
        this.iconId=icon;
    }


    public int getIconId() {
        return iconId;
    }
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
    @Override
    public boolean isSelected() {
        // Selected when the stored entry-item preference equals this id, so setSelected does not
        // change this result; only getIsSelected reads that flag.
        return PreferenceUtils.getEntryItem()==id;
    }
    public String getTitle() {
        return title;
    }
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean getIsSelected(){
        return isSelected;
    }

    public int getId() {
        return id;
    }
}
