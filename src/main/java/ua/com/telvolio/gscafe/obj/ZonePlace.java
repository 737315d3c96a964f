/*
 * Holds a context together with a Place; the class offers no methods.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;

public class ZonePlace {

    private Context context;

    private Place place;

    public ZonePlace(Context context, Place place) {
        this.context = context;
        this.place = place;
    }

}
