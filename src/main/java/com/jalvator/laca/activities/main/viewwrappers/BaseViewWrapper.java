package com.jalvator.laca.activities.main.viewwrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.laca.R;

/**
 * Wraps one list row that has the views icon, title, subtitle and separator; subclasses set them
 * up in addOnWrapView and fill them afterwards.
 */
public abstract class BaseViewWrapper {
    protected View view;

    /**
     * Keeps the row and hands its parts to addOnWrapView.
     */
    public void wrap(View view) {
        this.view = view;
        addOnWrapView(new ViewWrap(view));
    }

    protected abstract void addOnWrapView(ViewWrap viewWrap);

    public static class ViewWrap {
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private View separator;

        public ViewWrap(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            separator = view.findViewById(R.id.separator);
        }

        public ImageView getIcon() {
            return icon;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSubtitle() {
            return subtitle;
        }

        public View getSeparator() {
            return separator;
        }
    }
}
