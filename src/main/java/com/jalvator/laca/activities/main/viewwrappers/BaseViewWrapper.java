package com.jalvator.laca.activities.main.viewwrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// SKELETON: to be written in full (issue 6).
public abstract class BaseViewWrapper {
    protected View view;

    protected abstract void addOnWrapView(ViewWrap viewWrap);

    public static class ViewWrap {
        public ImageView getIcon() { return null; }
        public TextView getTitle() { return null; }
        public TextView getSubtitle() { return null; }
        public View getSeparator() { return null; }
    }
}
