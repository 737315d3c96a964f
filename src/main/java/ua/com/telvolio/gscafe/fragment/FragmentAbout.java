/*
 * Shows app details: the installed version name, the device's Android ID, a support link and a
 * registration token fetched from the server. Opening the screen starts the token request at once
 * by simulating a tap on the token view, and each later tap asks again. The answer arrives through
 * an Api callback that writes into the same view. Each time the view is created, the "sync_url"
 * setting is also removed.
 */
package ua.com.telvolio.gscafe.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;

public class FragmentAbout extends FragmentGSCafe implements View.OnClickListener {

    private TextView tvVersion;
    private TextView tvUID;
    private TextView tvSupport;
    private TextView tvRegToken;

    public FragmentAbout() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, null);
        tvVersion = rootView.findViewById(R.id.tvVersion);
        tvUID = rootView.findViewById(R.id.tvUID);
        tvSupport = rootView.findViewById(R.id.tvSupport);
        tvRegToken = rootView.findViewById(R.id.tvRegToken);

        try {
            // The version name comes from this app's own package info; if the package can't be
            // found, the version line is hidden.
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            tvVersion.setText(info.versionName);
            tvVersion.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            tvVersion.setVisibility(View.GONE);
        }

        tvUID.setText(Common.getAndroidID(getActivity()));
        // The placeholder stays until the token callback replaces it with a token or an error
        // text.
        tvRegToken.setText(R.string.text_loading_please_wait);

        tvRegToken.setOnClickListener(this);
        tvSupport.setOnClickListener(this);

        // The listener must be set first, because performClick runs onClick right away, so the
        // token request starts as soon as the view is built.
        tvRegToken.performClick();

        ActivityMain.getSetting().remove("sync_url");

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvRegToken:
                // Each tap makes a new Api and sends a "token" request with the post data from
                // makePostData. On success the view shows the "newtoken" value, falling back to
                // the error text if that key is absent.
                Api api = new Api(getContext());

                Api.OnSendDataFinish onSendDataFinish = new Api.OnSendDataFinish() {
                    @Override
                    public void onSendDataFinish(Api.PostData sendData, Api.Result result, boolean ok) {
                        // The screen may have been left before the answer came.
                        if (!isAdded()) return;
                        if (ok) {
                            tvRegToken.setText(result.getValue("newtoken", getString(R.string.text_error_reopen)));
                        } else {
                            tvRegToken.setText(getString(R.string.text_error_reopen));
                        }
                    }
                };

                Api.PostData sendData = api.makePostData();
                api.sendData("token", sendData, onSendDataFinish);

                break;
            case R.id.tvSupport:
                try {
                    // The displayed support text itself is used as the URI; any exception, such as
                    // no app to open it, is logged and the tap does nothing.
                    String url = tvSupport.getText().toString();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
