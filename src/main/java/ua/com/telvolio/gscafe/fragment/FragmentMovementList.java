/*
 * Lists movement documents fetched from the server, with a toggle sent as the show_not_confirmed
 * flag and a button for adding a document. The adapter sends a getmovementlist request on
 * creation, on resume and on each toggle change. The answer goes to a Handler that swaps in the
 * new JSON array and redraws the list. Tapping a row or the add button passes a documentId to the
 * activity: the row's document_id for a row, or 0 for the button. Each row gets its colours and
 * icon from the document's status, direction and confirm_send flag.
 */
package ua.com.telvolio.gscafe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.R;

/**
 * Фрагмент списка перемещений
 */
public class FragmentMovementList extends FragmentGSCafe implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvMovementList;
	private MovementListAdapter movementListAdapter;
	private ToggleButton btnShowNotConfirmed;
	private Button btnAddMovement;
	/**
	 * Read at each refresh and sent as show_not_confirmed, 1 when checked and 0 otherwise.
	 */
	private boolean mShowNotConfirmed = false;

	// позволяет перерисотку списка производить из другого потока
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The adapter's constructor replaces this instance, so once onCreateView has built the
			// adapter, messages go to the adapter's handler instead.
			movementListAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_movement_list, container, false);

		lvMovementList = (ListView)view.findViewById(R.id.lvMovementList);
		lvMovementList.setEmptyView(view.findViewById(android.R.id.empty));
		lvMovementList.setOnItemClickListener(this);

		movementListAdapter = new MovementListAdapter(getContext());
		lvMovementList.setAdapter(movementListAdapter);
		// The first request goes out at once, and onResume sends another.
		movementListAdapter.refreshMovementList();

		btnShowNotConfirmed = (ToggleButton)view.findViewById(R.id.btnShowNotConfirmed);
		btnShowNotConfirmed.setOnCheckedChangeListener(this);

		btnAddMovement = (Button) view.findViewById(R.id.btnAddMovement);
		btnAddMovement.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		movementListAdapter.refreshMovementList();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mShowNotConfirmed = isChecked;
		movementListAdapter.refreshMovementList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// id here is getItemId's value, which is the row's document_id.
		args.putLong("documentId", id);

		finishFragment(ActivityMain.FRG_MOVEMENT, args);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnAddMovement:
				Bundle args = new Bundle();
				// The add button passes documentId 0 rather than a row's document_id.
				args.putLong("documentId", 0);

				finishFragment(ActivityMain.FRG_MOVEMENT, args);
				break;
		}
	}

	private class MovementListAdapter extends BaseAdapter {
		private Context context;
		private JSONArray jsonDocuments = new JSONArray();
		private Api api;

		public MovementListAdapter(Context context) {
			this.context = context;
			// Replaces the fragment's handler field. A Handler built this way handles messages on
			// the thread that creates the adapter, so swapping the list and calling
			// notifyDataSetChanged happen together there.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					jsonDocuments = (JSONArray) msg.obj;
					notifyDataSetChanged();
				}
			};
			api = new Api(context);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public void refreshMovementList() {
			Api.PostData data = api.makePostData();
			data.putValue("show_not_confirmed", mShowNotConfirmed?1:0);

			api.sendData("getmovementlist", data, new Api.OnSendDataFinish() {
				@Override
				public void onSendDataFinish(Api.PostData postData, Api.Result result, boolean ok) {
					if(ok) {
						// The callback may run off that thread, so the new list is posted through
						// the handler, which swaps it in and redraws in one step.
						handler.obtainMessage(0, result.getValue("movement_list", new JSONArray())).sendToTarget();
					}
				}
			});
		}

		@Override
		public int getCount() {
			// The null check covers a message that carries a null array.
			return jsonDocuments == null ? 0 : jsonDocuments.length();
		}

		@Override
		public JSONObject getItem(int position) {
			JSONObject jDocument;
			try {
				// An index outside the array, or an entry that is not an object, is caught and
				// gives null.
				jDocument = jsonDocuments.getJSONObject(position);
			} catch (Exception e) {
				e.printStackTrace();
				jDocument = null;
			}

			return jDocument;
		}

		@Override
		public long getItemId(int position) {
			JSONObject j = getItem(position);
			// Rows with no object, or with no document_id, get id 0.
			return j == null ? 0 : j.optInt("document_id", 0);
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			MovementViewHolder holder;

			// Recycled rows reuse the holder stored in their tag, which avoids repeated
			// findViewById calls.
			if(view == null) {
				view = View.inflate(context, R.layout.item_movement, null);
				holder = new MovementViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (MovementViewHolder) view.getTag();
			}
			// init reads its argument without a null check, so getItem must return an object for
			// every position below getCount.
			holder.init(getItem(position));

			return view;
		}
	}

	class MovementViewHolder {
		private ImageView icon;
		private TextView textTitle, textTextFrom, textTextTo, textValueFrom, textValueTo, tvComment;

		public MovementViewHolder(View view) {
			textTitle = (TextView)view.findViewById(R.id.tvTitle);
			textTextFrom = (TextView)view.findViewById(R.id.tvTextFrom);
			textTextTo = (TextView)view.findViewById(R.id.tvTextTo);
			textValueFrom = (TextView)view.findViewById(R.id.tvValueFrom);
			textValueTo = (TextView)view.findViewById(R.id.tvValueTo);
			tvComment = (TextView)view.findViewById(R.id.tvComment);
			icon = (ImageView)view.findViewById(R.id.icon);
		}

		public void init(JSONObject jMovement) {
			int picture, from, to, title;
			boolean isDel, isAdd, isConfirmed;

			// для упрощения читаемости предварительно вычисляем признаки
			int status = jMovement.optInt("status", 0);
			// A negative status marks a deleted document, a positive status a confirmed one, and
			// zero neither.
			isDel = status < 0;
			isConfirmed = status > 0;
			isAdd = jMovement.optInt("confirm_send", 0) > 0;
			// Default colour for all three texts, left unchanged for deleted documents.
			title = from = to = R.color.colorText;

			if(isDel) {
				if(jMovement.optBoolean("in", false))
					picture = R.drawable.movement_in_del;
				else
					picture = R.drawable.movement_out_del;
			} else {
				if(isConfirmed) {
					// Example: status 1 with in true gives movement_in_complete, with title and to
					// in the success colour and from in the info colour.
					if(jMovement.optBoolean("in", false)) {
						picture = R.drawable.movement_in_complete;
						title = to = R.color.colorSuccessDark;
						from = R.color.colorInfoDark;
					} else {
						picture = R.drawable.movement_out_complete;
						title = from = R.color.colorSuccessDark;
						to = R.color.colorInfoDark;
					}
				} else {
					// Unconfirmed cases split on direction and confirm_send. Example: in with
					// confirm_send 1 gives movement_in_await, with title and to in danger and from
					// in info. Out with confirm_send 0 gives movement_in_await_out, with title and
					// to in danger and from in warning.
					if(jMovement.optBoolean("in", false)) {
						if(isAdd) {
							picture = R.drawable.movement_in_await;
							title = to = R.color.colorDangerDark;
							from = R.color.colorInfoDark;
						} else {
							picture = R.drawable.movement_out_await_in;
							title = from = to = R.color.colorWarningDark;
						}
					} else {
						if(isAdd) {
							picture = R.drawable.movement_out_await;
							title = to = R.color.colorWarningDark;
							from = R.color.colorSuccessDark;
						} else {
							picture = R.drawable.movement_in_await_out;
							title = to = R.color.colorDangerDark;
							from = R.color.colorWarningDark;
						}
					}
				}
			}

			// задание стиля с покраской текста
			textTitle.setTextColor(getContext().getResources().getColor(title));
			textTextFrom.setTextColor(getContext().getResources().getColor(from));
			textValueFrom.setTextColor(getContext().getResources().getColor(from));
			textTextTo.setTextColor(getContext().getResources().getColor(to));
			textValueTo.setTextColor(getContext().getResources().getColor(to));
			icon.setImageResource(picture);
			textTitle.setText(jMovement.optString("document", ""));
			// Each side shows its cafe and warehouse joined by an arrow, with missing parts shown
			// as empty strings.
			textValueFrom.setText(jMovement.optString("cafe", "") + " -> " + jMovement.optString("warehouse", ""));
			textValueTo.setText(jMovement.optString("alt_cafe", "") + " -> " + jMovement.optString("alt_warehouse", ""));
			tvComment.setText(jMovement.optString("comment", ""));
		}
	}
}
