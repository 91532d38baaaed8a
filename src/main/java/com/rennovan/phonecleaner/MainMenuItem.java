/*
 * Bundles a menu entry's kind with two int resource ids; the constructor sets all three fields and
 * the getters only read them.
 */
package com.rennovan.phonecleaner;

/**
 * Holds one main-menu row. The type selects the branch in openFeature; iconRes and titleRes are
 * resource ids.
 */
public class MainMenuItem {
    public enum MenuItemType {
        JUNK_CLEANER,
        MEMORY_BOOSTER,
        DUPPLICATED_FILES_CLEANER,
        SIMILAR_IMAGES_CLEANER,
        BLUR_IMAGES_CLEANER,
        BIG_FILES_CLEANER,
        APPS_MGR
    };

    /**
     * These fields are package-private and not final, so code in the same package can read or
     * reassign them without the getters.
     */
    MenuItemType type;
    int iconRes;
    int titleRes;

    public MainMenuItem(MenuItemType type, int iconRes, int titleRes) {
        this.type = type;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public MenuItemType getType() {
        return type;
    }
}
