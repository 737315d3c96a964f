package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.DB;

/**
 * Base for the app's fragments. setDB must be called before the view is created, because
 * subclasses read db there.
 */
public abstract class FragmentGSCafe extends Fragment {

    private OnFragmentFinishListener onFragmentFinishListener = null;
    protected DB db;
    private Bundle mBundle = null;

    public void setDB(DB _db) {
        db = _db;
    }

    protected void finishFragment() {
        FragmentActivity fragmentActivity = getActivity();
        // Acts only when the host's class is exactly ActivityMain; a subclass does not match, and a
        // fragment no longer attached, e.g. when a network answer comes late, does nothing. The
        // default result code is 1001.
        if (fragmentActivity != null && fragmentActivity.getClass().equals(ActivityMain.class)) {
            ((ActivityMain) fragmentActivity).finishFragment(ActivityMain.FRG_HOME);
        }
    }

    protected void finishFragment(int resultCode) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && fragmentActivity.getClass().equals(ActivityMain.class)) {
            ((ActivityMain) fragmentActivity).finishFragment(resultCode);
        }
    }

    protected void finishFragment(int resultCode, Bundle args) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && fragmentActivity.getClass().equals(ActivityMain.class)) {
            ((ActivityMain) fragmentActivity).finishFragment(resultCode, args);
        }
    }

    /**
     * This bundle is handed to the finish listener in onDestroy.
     */
    protected void setStateArgs(Bundle mBundle) {
        this.mBundle = mBundle;
    }

    public Bundle getStateArgs() {
        return mBundle;
    }


    /**
     * setup listener called when the fragment is destroyed
     *
     * @param onFragmentFinishListener the callback when fragment finish
     */
    public void setOnFragmentFinishListener(OnFragmentFinishListener onFragmentFinishListener) {
        this.onFragmentFinishListener = onFragmentFinishListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("dLog-frg", "onDestroy");

        // call finish listener
        if (onFragmentFinishListener != null) {
            // The bundle passed is whatever setStateArgs stored last, and is null if it was never
            // called.
            onFragmentFinishListener.onFragmentFinish(this, mBundle);
        }
    }

    public interface OnFragmentFinishListener {
        /**
         * fragment finish event
         *
         * @param currentFragment current fragment
         */
        void onFragmentFinish(FragmentGSCafe currentFragment, Bundle mBundle);
    }
}
