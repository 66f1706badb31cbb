/*
 * Composes and sends a post to the social network named by the sns_tag extra. The intent also
 * supplies prefilled text, an icon, and snsLocal, which is passed as sendMessage's second
 * argument. Sending, fetching friends and authorizing go through inherited methods, and their
 * results come back through the two listeners set in onCreate, which move to the UI thread before
 * touching views. A friend list can be opened to insert @mentions, and a counter shows 140 minus
 * the text length.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.forgotten.sns.SNSActivity;
import com.gonglve.nn.R;

import java.util.List;

import pellarix.cityapp.CommonActivity;

public class SNSSendActivity extends CommonActivity {
    public static final String KEY_SNS_CONTENT = "sns_content";
    public static final String KEY_SNS_ICON = "sns_icon";
    public static final String KEY_SNS_LOCAL = "sns_local";

    String snsTag;
    String snsContent;
    String snsIcon;
    String snsLocal;
    ImageView imageIcon;
    TextView friendButton;
    ListView friendListview;
    FriendAdapter friendAdapter;
    FrameLayout listviewLayout;
    EditText contentEdit;
    TextView restText;

    List<SNSActivity.Friend> friendList;

    /**
     * Progress is only shown when sendMessage returns true. The error path dismisses it, and a
     * successful send closes the screen.
     */
    private final View.OnClickListener mSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (sendMessage(contentEdit.getText().toString(), snsLocal, null, null)) {
                showProgress();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWebo();

        title_left_res_id = R.drawable.back_btn_bg;
        title_right_text = getString(R.string.title_send);

        snsTag = getIntent().getStringExtra("sns_tag");
        snsContent = getIntent().getStringExtra(KEY_SNS_CONTENT);
        snsIcon = getIntent().getStringExtra(KEY_SNS_ICON);
        snsLocal = getIntent().getStringExtra(KEY_SNS_LOCAL);

        setContentView(R.layout.activity_sns_send);

        // The tag becomes part of a resource name: tag "x" looks up the string sns_x, whose text
        // is formatted into send_sns_title.
        String snsText = getString(getResources().getIdentifier("sns_" + snsTag, "string", getPackageName()));
        setTitleText(String.format(getString(R.string.send_sns_title), snsText));

        contentEdit = (EditText) findViewById(R.id.content_edit);
        imageIcon = (ImageView) findViewById(R.id.image_icon);

        findViewById(R.id.title_right_button).setOnClickListener(mSendClickListener);

        friendButton = (TextView) findViewById(R.id.friend_button);
        friendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without authorization a tap only starts authorize(). With it, an open list is
                // closed; a closed list is not shown directly but fetched, and onGetFriendsList
                // shows it once the friends arrive. The button background follows the direction of
                // the toggle.
                if (hasAuth()) {
                    if (listviewLayout.getVisibility() == View.VISIBLE) {
                        listviewLayout.setVisibility(View.GONE);
                        friendButton.setBackgroundResource(R.drawable.sns_at_friend_normal);
                    } else {
                        getFriends();
                        friendButton.setBackgroundResource(R.drawable.sns_at_friend_pressed);
                    }
                } else {
                    authorize();
                }
            }
        });

        // listviewLayout is assigned a few lines below. These listeners only run on taps after
        // onCreate has finished, by which time it is set.
        friendListview = (ListView) findViewById(R.id.listview);
        friendListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a friend keeps the list open and appends "@name " with a trailing space,
                // so picking x then y gives "@x @y ".
                listviewLayout.setVisibility(View.VISIBLE);

                contentEdit.append("@" + friendList.get(position).name + " ");
            }

        });

        friendAdapter = new FriendAdapter();
        friendListview.setAdapter(friendAdapter);

        listviewLayout = (FrameLayout) findViewById(R.id.at_listview_layout);

        restText = (TextView) findViewById(R.id.rest_text);
        // The counter starts at 0, and the watcher added below updates it from the initial content on.
        restText.setText(String.valueOf(0));

        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                int count = 0;
                if (s != null) {
                    count = s.length();
                }

                // Shows the characters left out of 140: 30 characters show 110, and text longer
                // than 140 shows a negative number.
                restText.setText(String.valueOf(140 - count));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        contentEdit.setText(snsContent);

        // A successful send closes the screen. An error dismisses progress and passes the error
        // text to showMyToast on the UI thread.
        mSendMessageListener = new SNSActivity.onSendMessageListener() {

            @Override
            public void onSendOk() {
                finish();
            }

            @Override
            public void onSendError(final String error) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgress();

                        showMyToast(0, error);
                    }
                });
            }
        };

        mGetFriendsListener = new SNSActivity.onGetFriendsListener() {

            // Fetch errors reach the user the same way as send errors.
            @Override
            public void onGetFriendsError(final String error) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgress();

                        showMyToast(0, error);
                    }
                });
            }

            @Override
            public void onGetFriendsList(final List<SNSActivity.Friend> firends) {

                // The list is replaced and the adapter notified together on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        friendList = firends;
                        friendAdapter.notifyDataSetChanged();

                        listviewLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        imageDownload(snsIcon, imageIcon, 65, 65);

        // When authorization is not yet in place, it starts as soon as the screen opens.
        if (!hasAuth()) {
            authorize();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Backs the list with friendList, which stays null until the first fetch, so the list starts
     * empty.
     */
    private class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return friendList == null ? 0 : friendList.size();
        }

        @Override
        public SNSActivity.Friend getItem(int position) {
            return friendList == null ? null : friendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is only inflated when no recycled view is given. getItem is not null here, because
         * getCount is 0 while friendList is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_friend_item, null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.item_text);
            text.setText(getItem(position).name);

            return convertView;
        }

    }
}
