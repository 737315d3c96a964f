/*
 * Shows a login screen where a four-digit PIN is entered on an on-screen number pad, with four
 * marks showing how many digits are typed. Each digit press appends to the password field, and the
 * fourth digit starts server authorisation through Seller behind a progress dialog. On success the
 * seller id and PIN are saved in Setting and control passes to the sync screen. On failure the
 * field is cleared and the server's error, or a default text, is shown in a toast.
 */
package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.dialog.Progress;
import ua.com.telvolio.gscafe.obj.Seller;

/**
 * Фрагмент экрана авторизации
 */
public class FragmentLogin extends FragmentGSCafe implements View.OnClickListener {
	/**
	 * Four PIN marks; mark i is visible only while the password has more than i characters.
	 */
	private TextView[] pchars;

	private EditText etLogin;
	private EditText etPassword;
	private TextView tvDeviceID;
	private Button btnLogin;

	public FragmentLogin(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, null);

		etLogin = view.findViewById(R.id.etLogin);
		etPassword = view.findViewById(R.id.etPassword);
		pchars = new TextView[4];
		pchars[0] = view.findViewById(R.id.pchar0);
		pchars[1] = view.findViewById(R.id.pchar1);
		pchars[2] = view.findViewById(R.id.pchar2);
		pchars[3] = view.findViewById(R.id.pchar3);
		tvDeviceID = view.findViewById(R.id.tvDeviceID);
		tvDeviceID.setText("ID: " + Common.getAndroidID(getActivity()));

		btnLogin = view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		// Digit keys are found by building the ids btnKeyboard0 to btnKeyboard9, so the layout
		// must define all ten; otherwise findViewById returns null and setOnClickListener throws.
		for(int i = 0; i < 10; i++){
			Button btn = view.findViewById(getResources().getIdentifier("btnKeyboard" + i, "id", getActivity().getPackageName()));
			btn.setOnClickListener(this);
		}
		Button btn = view.findViewById(R.id.btnKeyboardClear);
		btn.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		String pass;
		Progress progress;

		switch (v.getId()) {
			case R.id.btnKeyboard0:
			case R.id.btnKeyboard1:
			case R.id.btnKeyboard2:
			case R.id.btnKeyboard3:
			case R.id.btnKeyboard4:
			case R.id.btnKeyboard5:
			case R.id.btnKeyboard6:
			case R.id.btnKeyboard7:
			case R.id.btnKeyboard8:
			case R.id.btnKeyboard9:
				// The key's own label is trimmed and appended, so the label text is the digit
				// typed. Example: field "12" plus key "3" gives "123".
				pass = etPassword.getText().toString() + ((Button)v).getText().toString().trim();
				etPassword.setText(pass);
				updatePChars();
				// Only reaching exactly four characters starts a login attempt.
				if(pass.length() == 4) {
					progress = new Progress(getActivity(), "", getString(R.string.text_login_wait));
					progress.show();

					Api.OnSendDataFinish finish = new Api.OnSendDataFinish() {
						@Override
						public void onSendDataFinish(Api.PostData postData, Api.Result result, boolean ok) {
							Setting setting;
							JSONObject jSeller;

							// The screen may have been left while the server answered.
							if(!isAdded()) return;

							String errorText = result.getValue("error", "").trim();
							// Login succeeds only when the request status is ok and the response's
							// auth flag is true; every other case goes to the failure branch.
							if(result.getStatus() && result.getValue("auth", false)) {
								jSeller = result.getValue("seller", new JSONObject());
								setting = new Setting(getActivity());
								// A missing seller_id is stored as 0.
								setting.setLong("seller_id", Common.getLongFromJSON(jSeller, "seller_id", 0L));
								// The PIN is read back from the field, taking its first four
								// characters, at the moment the answer arrives.
								setting.setValue("seller_password", etPassword.getText().toString().substring(0, 4));

								finishFragment(ActivityMain.FRG_SYNC);
							} else {	// логин или пароль не правильный
								etPassword.setText("");
								updatePChars();

								// An empty or blank error from the server is replaced with the
								// local incorrect-login text.
								if(errorText.length() == 0) errorText = getString(R.string.text_login_or_password_incorrect);
								Toast toast = Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG);
								// Shown at the top centre, offset 15 px down.
								toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
								toast.show();
							}
							progress.dismiss();
						}
					};

					Seller seller = new Seller(getActivity(), db);
					// Sends the four digits typed; finish runs when the server answers.
					seller.auth(etPassword.getText().toString().substring(0, 4), finish);
				}
				break;
			case R.id.btnKeyboardClear:
				etPassword.setText("");
				updatePChars();
				break;
		}
	}

	/**
	 * Обновление визуальной картинки пароля
	 */
	private void updatePChars() {
		String pass = etPassword.getText().toString();
		// Example: with two characters typed, marks 0 and 1 are visible and marks 2 and 3 are
		// invisible.
		for(int i = 0; i < 4; i++) {
			if(i < pass.length())
				pchars[i].setVisibility(View.VISIBLE);
			else
				pchars[i].setVisibility(View.INVISIBLE);
		}
	}
}
