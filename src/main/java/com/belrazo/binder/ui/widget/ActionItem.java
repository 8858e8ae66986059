package com.belrazo.binder.ui.widget;

/** One choice of an ActionSheet or popup menu: its id and the string resource of its title. */
public class ActionItem {
    private final int id;
    private final int titleRes;

    public ActionItem(int id, int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
