/*
 * A button for one Place, whose text colour and background come from the place's colours and whose
 * label is the place name plus a count of opened tickets. Callers change the counter with
 * incOpenedTicket or clearOpenedTickets and then call refreshName; the label does not change until
 * that call.
 */
package ua.com.telvolio.gscafe.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.obj.Place;

public class SeatPlace extends Button {

    private Place place;
    private Context context;
    /**
     * As a byte, the counter wraps to negative after 127, and refreshName then shows only the bare
     * name.
     */
    private byte openedTickets = 0;

    public SeatPlace(Context context, Place place) {
        super(context);
        this.place = place;
        this.context = context;
        init();
    }

    public SeatPlace(Context context, Place place, AttributeSet attrs) {
        super(context, attrs);
        this.place = place;
        this.context = context;
        init();
    }

    public SeatPlace(Context context, Place place, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.place = place;
        this.context = context;
        init();
    }

    private void init() {
        setTextColor(place.getColor());
        refreshName();
        Common.setBtnDrawable(this, place.getBGColor());
    }

    public void incOpenedTicket() {
        openedTickets++;
    }

    public void clearOpenedTickets() {
        openedTickets = 0;
    }

    public void refreshName() {
       // The count appears only when it is positive, for example name "T1" with two tickets shows
       // "T1 (2)".
       if(openedTickets > 0) {
           setText(place.getName() +  " (" + openedTickets + ")");
       } else {
           setText(place.getName());
       }
    }

    public Place getPlace(){
        return place;
    }

    public String getPlaceName() {
        return place.getName();
    }

}
