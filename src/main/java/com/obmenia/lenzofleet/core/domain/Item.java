package com.obmenia.lenzofleet.core.domain;

/**
 * Interface for a Menu item.
 */
public interface Item {
     /**
      * Each implementation defines what selected means; EntryItem checks a stored preference.
      */
     boolean isSelected();
}
