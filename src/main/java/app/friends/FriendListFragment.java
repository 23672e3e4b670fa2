/*
 * Shows the signed-in user's friends in an expandable list whose groups stay expanded, in a
 * default mode or a search mode chosen by listMode. The data lives in two ArrayLists of ItemGroup,
 * friendItems and searchResults, and displayItems points at one of them. refreshList picks that
 * target, may rebuild it from FriendDao through reloadList, and then notifies the adapter.
 * Touching the search field enters search mode and the cancel button leaves it; in search mode
 * every edit reloads through the TextWatcher. A weakly held Handler is registered in hide() and
 * unregistered in onDestroy(), and marks the list stale or resets it when matching ids arrive. Row
 * buttons open a chat room or start a booking request, and a long press can start a block request.
 */
package app.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.base2.CachedViewFragment;
import app.callback.TaskCallback;
import app.chat.message.AppInfo;
import app.chat.message.ChatRoomDao;
import app.chat.message.ChatRoomVo;
import app.chat.message.Friend;
import app.chat.message.FriendDao;
import app.common2.HandlerRegistry;
import app.core.ColorResolver;
import app.core.Logger2;
import app.download.BookingRequestTask;
import app.download.FileDownloader;
import app.geometry.ItemGroup;
import app.util.cast.FriendBlockTask;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.AppConfig;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.chat.ChatMessageSender;
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Most methods here use the views and the adapter assigned in createContentView, so they depend on
 * it having run first.
 */
public class FriendListFragment extends CachedViewFragment {
    // services
    private Activity activity;
    // controls
    private EditText searchEditText;
    private Button searchCancelButton;
    private ExpandableListView friendListView;
    private FriendListAdapter adapter;
    /**
     * Non-null only while the empty-state view is attached; toggleSuggestPopup creates it and
     * clears it again.
     */
    private FriendEmptyView suggestPopup;

    /**
     * Created in createContentView with the adapter; fetches profile images that cannot yet be
     * decoded from their local path.
     */
    private FileDownloader imageLoader;
    // working data
    private FriendListHandler handler = new FriendListHandler(this);
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit reloads the list from the DAO with the current keyword; updateSearchBar
            // attaches this watcher only in search mode.
            refreshList(true);
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            FragmentActivity activity = requireActivity();
            // Reads the tapped friend from displayItems, the same list the adapter shows, so the
            // positions match the visible rows.
            Friend friend = (Friend) ((ItemGroup) displayItems.get(groupPosition)).getItem(childPosition);
            if (activity != null || friend != null) {
                FriendInfoDialog dialog = new FriendInfoDialog(activity, friend);
                dialog.show();
            }
            // Returning true marks the click as handled.
            return true;
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
            // A long press does nothing unless AppConfig reports legacy support; returning false
            // leaves the press unhandled.
            if (!AppConfig.INSTANCE.getHasLegacy()) {
                return false;
            }

            long packedPosition = ((ExpandableListView) parent).getExpandableListPosition(position);
            // Only when the packed type reports a child row does the block dialog appear; group
            // headers fall through to false.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

                final Friend item = (Friend) adapter.getChild(groupPosition, childPosition);
                // Type 0 friends are the ones whose row hides the booking and talk buttons, and
                // they get no block dialog either.
                if (item.getType() == 0)
                {
                    return false;
                }

                DialogInterface.OnClickListener clickListener;
                final int titleid;

                clickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // FriendBlockTask takes a set of server ids, so this single friend is
                        // wrapped in a one-element set.
                        Set livetalkIds = new HashSet();
                        livetalkIds.add(item.getServerId());

                        FriendBlockTask.Companion.start(activity,
                                                     livetalkIds, null,
                                                     true, true);
                    }
                };

                titleid = R.string.friends_block__title_ask_block_friend;
                // The format string receives the friend's nickname as its only argument.
                String msg = String.format(activity.getString(R.string.friends_block__msg_form_ask_block_friend), item.getNickName());

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(titleid)
                        .setMessage(msg)
                        .setNegativeButton(R.string.etc__cancel, null)
                        .setPositiveButton(R.string.etc__ok, clickListener);
                // The block starts only from the OK button; Cancel just closes the dialog.
                builder.create().show();
                return true;
            }

            return false;
        }
    };

    private int listMode = 0;
    private ArrayList friendItems = new ArrayList();
    private ArrayList searchResults = new ArrayList();
    private ArrayList displayItems = friendItems;
    private boolean needsRefresh;

    private static class FriendListHandler extends Handler {
        /**
         * Weak so a queued message does not keep a destroyed fragment reachable; once the fragment
         * has been collected, messages are dropped.
         */
        WeakReference ownerRef;

        public FriendListHandler(FriendListFragment owner) {
            ownerRef = new WeakReference(owner);
        }

        // implement Handler

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FriendListFragment owner = (FriendListFragment) ownerRef.get();
            if (owner != null) {
                // Forwards to handleMessage2, which reacts only to what == 17.
                owner.handleMessage2(msg);
            }
        }
    }

    /**
     * Reads groups and children directly from displayItems, so when refreshList swaps that
     * reference the change shows at the next notifyDataSetChanged.
     */
    private class FriendListAdapter extends BaseExpandableListAdapter {
        /**
         * Shared by every talk button; getChildView stores each row's Friend in the button tag.
         */
        private View.OnClickListener chatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Object tag = v.getTag();
                if (tag instanceof Friend) {
                    openChatRoom((Friend) tag);
                }
            }
        };

        private View.OnClickListener bookingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Object tag = v.getTag();
                if (tag instanceof Friend) {
                    final Activity hostActivity = getActivity();
                    final Friend friend = (Friend) tag;
                    // The request needs the user's own server id, so nothing is sent when no
                    // profile is stored.
                    Friend me = new FriendDao().getMyProfile();
                    if (me == null) {
                        return;
                    }
                    // The host activity reaches the task through a WeakReference, together with
                    // the user's and the friend's server ids.
                    BookingRequestTask task = new BookingRequestTask(new WeakReference<Context>(hostActivity), 0,
                            me.getServerId(), friend.getServerId(), new TaskCallback() {

                        public void onTaskFinished(AsyncTask task, int result) {
                            // A result of 0 ends silently. Any other result sends the booking invite and
                            // opens the chat room once it is sent, and shows a toast otherwise.
                            if (result == 0) {
                                return;
                            }

                            Activity activity2 = hostActivity;
                            if (ChatMessageSender.Companion.sendBookingInvite(friend)) {
                                ChatRoomDao dao = new ChatRoomDao();
                                // Follows the same steps as openChatRoom: find or create the room,
                                // then pass its id and the friend's server id as extras.
                                ChatRoomVo room = dao.findOrCreateRoom(friend);
                                Intent intent = new Intent(hostActivity, ChatRoomActivity.class);
                                intent.putExtra("ChatRoomId", room.roomId);
                                intent.putExtra("ChatFriendId", friend.getServerId());
                                hostActivity.startActivity(intent);
                            } else {
                                Toast.makeText(activity2, R.string.booking__fail_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Starts the task with no parameters; the callback above runs when the task
                    // reports its result.
                    task.executeTask(new Void[0]);
                }
            }
        };

        public Object getChild(int groupPosition, int childPosition) {
            return ((ItemGroup) displayItems.get(groupPosition)).getItem(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id, e.g. group 2 child 5 gives 20005. Ids stay
            // distinct only while child positions are below 10000, and hasStableIds is false, so
            // the list does not keep them across changes.
            return groupPosition * 10000 + childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return ((ItemGroup) displayItems.get(groupPosition)).getItemCount();
        }

        public Object getGroup(int groupPosition) {
            return displayItems.get(groupPosition);
        }

        public int getGroupCount() {
            return displayItems.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Builds or rebinds a friend row, reusing convertView and its FriendViewHolder when the
         * list recycles a row.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final ItemGroup group = (ItemGroup) displayItems.get(groupPosition);
            Friend friend = (Friend) group.getItem(childPosition);

            FriendViewHolder viewHolder = null;

            // On first use a row is inflated, its child views are looked up once and the shared
            // listeners are attached, so recycled rows only rebind data.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.friends__1_lv_row_friend, parent, false);

                viewHolder = new FriendViewHolder();
                convertView.setTag(viewHolder);

                viewHolder.profileMask = (FrameLayout) convertView.findViewById(R.id.friends__1_iv_row_image_mask);
                viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.friends__1_iv_row_image);

                viewHolder.nameText = (TextView) convertView.findViewById(R.id.friends__1_tv_row_name);

                viewHolder.bookingButton = (Button) convertView.findViewById(R.id.friends__1_btn_booking);
                viewHolder.bookingButton.setOnClickListener(bookingClickListener);

                viewHolder.talkButton = (Button) convertView.findViewById(R.id.friends__1_btn_talk);
                viewHolder.talkButton.setOnClickListener(chatClickListener);
            } else {
                viewHolder = (FriendViewHolder) convertView.getTag();
            }

            // Rows in a group whose selected index is 1 get the new-friends background and mask;
            // every other group uses the normal ones.
            if (group.getSelectedIndex() != 1) {
                convertView.setBackgroundColor(
                        ColorResolver.INSTANCE.getColor2(FriendListFragment.this, R.color.friends__friend_list__friends_bg)
                );
                viewHolder.profileMask.setForeground(
                        ColorResolver.INSTANCE.getDrawable2(FriendListFragment.this, R.drawable.friends__profile_mask_normal)
                );
            } else {
                convertView.setBackgroundColor(
                        ColorResolver.INSTANCE.getColor2(FriendListFragment.this, R.color.friends__friend_list__new_friends_bg)
                );
                viewHolder.profileMask.setForeground(
                        ColorResolver.INSTANCE.getDrawable2(FriendListFragment.this, R.drawable.friends__profile_mask_new_friends)
                );
            }

            // Type 0 friends hide the booking button, and the talk button copies its visibility,
            // so both show or neither does; each button's tag holds the Friend for the click
            // listeners.
            viewHolder.bookingButton.setVisibility((friend.getType() == 0) ? View.GONE : View.VISIBLE);
            viewHolder.bookingButton.setTag(friend);
            viewHolder.talkButton.setVisibility(viewHolder.bookingButton.getVisibility());
            viewHolder.talkButton.setTag(friend);

            // Reset to the placeholder first so a recycled row never keeps the previous friend's
            // picture.
            viewHolder.profileImage.setImageResource(R.drawable.friends__iv_empty_profile_image);
            // An image is tried only when both the remote URL and the local file path are set.
            if (TextUtils.isEmpty(friend.getProfileImageUrl()) == false
                && TextUtils.isEmpty(friend.getProfileImagePath()) == false
            ) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, a quarter of the pixels; e.g. a 200x200
                // file becomes a 100x100 bitmap.
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(friend.getProfileImagePath(), options);

                if (bitmap != null) {
                    viewHolder.profileImage.setImageBitmap(bitmap);
                } else {
                    // When the file is missing or cannot be decoded, the image is downloaded from
                    // the URL into the local path.
                    String url = friend.getProfileImageUrl();

                    // If this recycled view already requested the same URL, that URL is passed to
                    // removeUrl before download is called again; the tag then records the latest
                    // URL for this view.
                    if (viewHolder.profileImage.getTag() != null && ((String) viewHolder.profileImage.getTag()).equals(url))
                        imageLoader.removeUrl(url);

                    viewHolder.profileImage.setTag(url);
                    imageLoader.download(friend.getProfileImageUrl(), friend.getProfileImagePath());
                }
            }

            viewHolder.nameText.setText(friend.getNickName());
            return convertView;
        }

        /**
         * Group headers show only the title; a position past the end of displayItems keeps the
         * recycled view's old text.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.friends__1_lv_group_friend_list, parent, false);
            }
            ItemGroup group = (groupPosition < displayItems.size()) ? ((ItemGroup) displayItems.get(groupPosition)) : null;

            TextView titleView = (TextView) convertView.findViewById(R.id.friends__1_lv_group_title);
            if (group != null) {
                titleView.setText(group.getTitle());
            }

            return convertView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * There is one layout for groups and one for rows, so any recycled view fits any position.
         */
        public int getGroupTypeCount() {
            return 1;
        }

        public int getGroupType(int groupPosition) {
            return 0;
        }

        public int getChildTypeCount() {
            return 1;
        }

        public int getChildType(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Expands every group before notifying; because the group click listener returns true,
         * tapping a header cannot collapse it again.
         */
        public void notifyDataSetChanged() {
            for (int i = 0; i < getGroupCount(); i++) {
                if (friendListView.isGroupExpanded(i) == false)
                    friendListView.expandGroup(i);
            }
            super.notifyDataSetChanged();
        }

        private class FriendViewHolder {
            FrameLayout profileMask;
            ImageView profileImage;
            TextView nameText;
            Button bookingButton;
            Button talkButton;
        }
    }

    /**
     * A request for the current mode is ignored. Entering mode 0 shows friendItems as they stand,
     * while entering mode 1 reloads so that searchResults is rebuilt.
     */
    private void setListMode(int mode) {
        if (listMode == mode) {
            Logger2.debug("same list mode:" + mode);
            return;
        }
        listMode = mode;
        updateSearchBar();
        if (listMode == 0) {
            refreshList(false);
        } else {
            refreshList(true);
        }
    }

    private void reloadList() {
        // displayItems aliases either friendItems or searchResults, whichever refreshList chose,
        // so this empties that list in place.
        displayItems.clear();

        boolean hasValidClientData = false;

        // Friends load only for a valid session with AppInfo present and friends activation on;
        // otherwise the reason is logged.
        if (UserSession.getInstance().isUserDataValid() == true) {
            AppInfo appInfo = AppInfo.load();

            if (appInfo != null && appInfo.isFriendsActivation()) {
                hasValidClientData = true;
            } else {
                if (appInfo == null)
                    Logger2.error("app info empty");
                else if (appInfo.isFriendsActivation() == false)
                    Logger2.error("friends inactivation");
            }
        } else {
            Logger2.error("logoff state");
        }

        // Without valid data both lists are emptied, so neither mode shows anything.
        if (hasValidClientData == false) {
            friendItems.clear();
            searchResults.clear();
            return;
        }
        FriendDao friendDao = new FriendDao();

        // Default mode puts the user's own profile group first, then the new-friends group if
        // there is one.
        if (listMode == 0) {
            Friend me = friendDao.getMyProfile();
            if (me != null) {
                ArrayList myFriends = new ArrayList();
                myFriends.add(me);
                String title = activity.getString(R.string.freinds__friend_list__tv_my_info);
                ItemGroup group = new ItemGroup(0, title, myFriends);
                displayItems.add(group);
            }
            int newFriendsCount = friendDao.countNewFriends();
            if (newFriendsCount > 0) {
                List newFriends = friendDao.getNewFriends();
                if (newFriends.size() > 0) {
                    String title = activity.getString(R.string.freinds__friend_list__tv_new_friends);
                    ItemGroup group = new ItemGroup(1, title, newFriends);
                    displayItems.add(group);
                }

                // Called only when the count was positive, after the new friends have been fetched
                // into their group.
                friendDao.markNewFriendsRead();
            }
        }

        String keyword = searchEditText.getText().toString();
        // Search mode with an empty keyword reuses the default groups instead of querying.
        // searchResults is empty here because displayItems points at it and was cleared above.
        // E.g. friendItems [profile (index 0), new (index 1), A, B] gives [A, B]. Each check
        // removes at most one leading group, in that order.
        if (listMode == 1 && (keyword == null || keyword.length() == 0)) {
            searchResults.addAll(friendItems);

            if (searchResults.size() > 0
                    && ((ItemGroup) searchResults.get(0)).getSelectedIndex() == 0) {
                searchResults.remove(0);
            }
            if (searchResults.size() > 0
                    && ((ItemGroup) searchResults.get(0)).getSelectedIndex() == 1) {
                searchResults.remove(0);
            }
            return;
        }
        // In default mode, or in search mode with a non-empty keyword, the grouped friends come
        // from the DAO, filtered by the field's text.
        List friends = friendDao.getGroupedFriends(new int[]{1}, false, keyword);

        for (int i = 0; i < friends.size(); i++) {
            ItemGroup group = (ItemGroup) friends.get(i);
            // Index 2 gives these rows the normal background and keeps the groups out of the index
            // 0 and index 1 checks above and in refreshList.
            group.setSelectedIndex(2);
            displayItems.add(group);
        }
        // The stale flag is cleared only once friendItems holds something, so an empty default
        // list stays marked for reload.
        if (friendItems.size() > 0) {
            needsRefresh = false;
        }
    }

    /**
     * Finds or creates the room for this friend and opens ChatRoomActivity with the room id and
     * the friend's server id as extras.
     */
    private void openChatRoom(Friend friend) {
        ChatRoomDao chatRoomDao = new ChatRoomDao();
        ChatRoomVo chatRoom = chatRoomDao.findOrCreateRoom(friend);

        Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
        intent.putExtra("ChatRoomId", chatRoom.roomId);
        intent.putExtra("ChatFriendId", friend.serverId);

        getActivity().startActivity(intent);
    }

    /**
     * Points displayItems at the list for the current mode, emptying searchResults in default
     * mode, rebuilds it if asked, then redraws.
     */
    private void refreshList(boolean needsReload) {
        if (listMode == 0) {
            searchResults.clear();
            displayItems = friendItems;
        } else {
            displayItems = searchResults;
        }
        if (needsReload == true) {
            reloadList();
        }
        adapter.notifyDataSetChanged();
        // The empty-state view appears only in default mode when the single group has selected
        // index 0, e.g. just the user's own profile and no friends. Short-circuiting stops get(0)
        // from running for any other size.
        toggleSuggestPopup(listMode == 0 &&
                displayItems.size() == 1 &&
                ((ItemGroup) displayItems.get(0)).getSelectedIndex() == 0);
    }

    /**
     * Empties both lists and sets needsRefresh, so the next hide() reloads from the DAO. It
     * touches no views, which lets createContentView call it before inflating.
     */
    private void resetToDefaultMode() {
        listMode = 0;
        displayItems = friendItems;
        friendItems.clear();
        searchResults.clear();
        needsRefresh = true;
    }

    @Override
    public void show() {
        super.show();

        // Any pending profile image downloads are cancelled each time show() runs.
        imageLoader.cancelDownload();
    }

    @Override
    public void hide() {
        super.hide();

        // onDestroy unregisters these same ids; registration runs again on every hide() call.
        int[] messageIds = new int[]{33, 34, 35, 38, 39};

        HandlerRegistry.getInstance().register(messageIds, handler);
        updateSearchBar();
        // Reloads only when a message or a reset marked the list stale; otherwise it just redraws.
        refreshList(needsRefresh);
    }

    /**
     * Only what == 17 is handled. The ids carried in msg.obj are scanned and the first recognised
     * one decides: 33 resets the lists, and the others mark them stale.
     */
    void handleMessage2(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 17:
                int[] messageIds = HandlerRegistry.getMessageIds(msg.obj);
                int count = messageIds.length;

                for (int i = 0; i < count; i++) {
                    switch (messageIds[i]) {
                        case 33:
                            resetToDefaultMode();
                            handled = true;
                            break;
                        case 34:
                            needsRefresh = true;
                            handled = true;
                            break;

                        case 38:
                        case 39:
                        case 35:
                            needsRefresh = handled = true;
                            break;
                    }

                    if (handled) {
                        break;
                    }
                }

                // While the fragment is not resumed the flag stays set, so the next hide() does
                // the reload.
                if (isResumed() && needsRefresh) {
                    refreshList(needsRefresh);
                    needsRefresh = false;
                }

                break;
        }
    }

    public FriendListFragment() {
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Must pass the same ids as hide() so the handler is removed for each of them.
     */
    public void onDestroy() {
        int[] messageIds = new int[]{33, 34, 35, 38, 39};

        HandlerRegistry.getInstance().unregister(messageIds, handler);

        super.onDestroy();
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored first, because the adapter's inflaters, hideKeyboard and the dialogs all read
        // this field.
        activity = getActivity();

        resetToDefaultMode();
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.friends__1_fm_friend_list, container, false);

        //#region searchEditText
        searchEditText = (EditText) root.findViewById(R.id.common__keyword_search__et_keyword);
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the search field enters search mode; returning false lets the
                // EditText still take focus and place the cursor.
                setListMode(1);
                return false;
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Acts only when the low byte of the action id is nonzero. It hides the keyboard
                // while keeping the text and redraws without a reload, since the watcher already
                // reloaded on each edit. Returning true consumes the action.
                if ((i & 0xff) > 0) {
                    hideKeyboard(false);
                    refreshList(false);
                }
                return true;
            }
        });
        //#endregion

        searchCancelButton = (Button) root.findViewById(R.id.common__keyword_search__btn_search_cancel);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to default mode; updateSearchBar then clears the keyword.
                setListMode(0);
            }
        });

        friendListView = (ExpandableListView) root.findViewById(R.id.friends_fm__fm_friend_list__lv_friend_list);
        friendListView.setGroupIndicator(null);
        // Consuming group clicks stops a header tap from collapsing its group.
        friendListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        friendListView.setOnChildClickListener(childClickListener);
        friendListView.setOnItemLongClickListener(itemLongClickListener);

        adapter = new FriendListAdapter();
        // The downloader is given the adapter, so the adapter has to exist first.
        imageLoader = new FileDownloader(adapter);

        friendListView.setAdapter(adapter);

        return root;
    }

    /**
     * Hides the soft keyboard for the search field and drops its focus; with clearText the keyword
     * is erased as well.
     */
    protected void hideKeyboard(boolean clearText) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.clearFocus();
        if (clearText == true) {
            searchEditText.getText().clear();
        }
    }

    /**
     * The keyboard is hidden and the keyword cleared in both modes. Default mode then hides the
     * cancel button, restores the hint and detaches the watcher. Search mode shows the button,
     * blanks the hint and attaches the watcher, removing it first so it is registered at most
     * once.
     */
    private void updateSearchBar() {
        hideKeyboard(true);

        if (listMode == 0) {
            searchCancelButton.setVisibility(View.GONE);
            searchEditText.setHint(R.string.freinds__friend_list__et_search_hint);
            searchEditText.removeTextChangedListener(searchWatcher);
        } else {
            searchCancelButton.setVisibility(View.VISIBLE);
            searchEditText.setHint("");
            searchEditText.removeTextChangedListener(searchWatcher);
            searchEditText.addTextChangedListener(searchWatcher);
        }
    }

    /**
     * Creates the empty-state view once over the cached root, and removes it when it is not
     * wanted. The field is reset to null so a later call creates the view again.
     */
    private void toggleSuggestPopup(boolean visible) {
        if (visible) {
            if (suggestPopup == null) {
                ViewGroup root = getCachedView();

                suggestPopup = new FriendEmptyView(requireActivity(), root);
                suggestPopup.addEmptyView();
            }
        } else {
            if (suggestPopup != null) {
                suggestPopup.removeEmptyView();
                suggestPopup = null;
            }
        }
    }

}
