/*
 * Abstract base for local data objects: each one holds the Context and DB given to its constructor
 * and must apply a server Api.Result through update. One static listener is shared by every
 * subclass, so any object that calls callOnDataChangeListener notifies the same observer.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.DB;

public abstract class ObjGSCafe {
    protected Context context;
    protected DB db;

    public ObjGSCafe( Context context, DB db ) {
        this.context = context;
        this.db = db;
    }

    /**
     * Static, so subclasses hide it rather than override it; this base version returns null, not
     * an empty list.
     */
    public static ArrayList<String> getUpdateQuery( int oldVersion ) {
        return null;
    }

    public abstract void update( Api.Result result );

    /**
     * Setting a new listener replaces the previous one; passing null turns notifications off, and
     * callOnDataChangeListener then does nothing.
     */
    private static OnDataChangeListener onDataChangeListener = null;
    public static void setOnDataChangeListener( OnDataChangeListener listener ) {
        onDataChangeListener = listener;
    }
    protected static void callOnDataChangeListener( String source ) {
        if ( onDataChangeListener != null ) {
            onDataChangeListener.onDataChange( source );
        }
    }
    public interface OnDataChangeListener {
        void onDataChange( String source );
    }
}
