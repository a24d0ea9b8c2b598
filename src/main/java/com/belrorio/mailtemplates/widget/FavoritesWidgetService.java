/*
 * Hands each widget list binding a FavoritesViewsFactory built with the application context and
 * the binding intent.
 */
package com.belrorio.mailtemplates.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FavoritesWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FavoritesViewsFactory(this.getApplicationContext(), intent);
    }
}
