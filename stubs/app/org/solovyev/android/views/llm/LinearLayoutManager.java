// Stand-in for the linear layout manager library (not served here): the support library's
// LinearLayoutManager does the work.
package org.solovyev.android.views.llm;

import android.content.Context;

public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {
    public LinearLayoutManager(Context context) {
        super(context);
    }
}
