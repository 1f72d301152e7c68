/*
 * Routes a click to one of four static DrawerView handlers picked by an integer id fixed at
 * construction, passing the stored drawer and the clicked view: 0 header, 1 setting, 2 clip, and
 * anything else app info.
 */
package ui;

import android.view.View;

import jp.talvolix.android.NewsReader.view.DrawerView;

public final class DrawerClickListener implements View.OnClickListener {
    public final int actionId;
    public final DrawerView drawerView;

    public DrawerClickListener(DrawerView drawerView, int actionId) {
        this.actionId = actionId;
        this.drawerView = drawerView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                DrawerView.handleHeaderButtonClick(this.drawerView, view);
                return;
            case 1:
                DrawerView.handleSettingButtonClick(this.drawerView, view);
                return;
            case 2:
                DrawerView.handleClipButtonClick(this.drawerView, view);
                return;
            // Ids other than 0, 1 and 2 all reach the app info handler, so no id is left without a
            // handler.
            default:
                DrawerView.handleAppInfoButtonClick(this.drawerView, view);
                return;
        }
    }
}
