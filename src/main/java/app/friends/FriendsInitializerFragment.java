/*
 * Base for friend screens that, each time hide() runs, decides whether the subclass's content can
 * be used or must be covered by a full-size prompt. getLoginState derives the state from the user
 * session and AppInfo, and updateView then adds, relabels or removes that overlay on the cached
 * root. The overlay's button opens the login screen when login is required and the friends
 * agreement screen otherwise. Subclasses supply their content through createFriendsView.
 */
package app.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.base2.CachedViewFragment;
import app.chat.message.AppInfo;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.ui.LoginActivity;
import kr.co.solrerio.android.solrerio.ui.friends.FriendsInitAgreementActivity;

public abstract class FriendsInitializerFragment extends CachedViewFragment {
    protected Context context;
    protected View initializerView;
    /**
     * Reads loginState at click time, so it follows the latest state set in hide().
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (loginState == 1) {
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(context, FriendsInitAgreementActivity.class);
                startActivity(intent);
            }
        }
    };
    // 0: friends available, 1: login required, 2: friends not activated
    protected int loginState = 0;

    @Override
    public ViewGroup createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before createFriendsView so subclasses can use context while building their
        // view.
        context = getActivity();
        return createFriendsView(inflater, container);
    }

    protected abstract ViewGroup createFriendsView(LayoutInflater inflater, ViewGroup container);

    private void updateView() {
        final ViewGroup cachedView = getCachedView();

        // State 0 removes any overlay. States 1 and 2 add one only if none exists and then set its
        // texts, so switching between 1 and 2 just relabels the existing view.
        if (loginState == 0) {
            if (initializerView != null) {
                cachedView.removeView(initializerView);
                initializerView = null;
            }
        } else {
            if (initializerView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                initializerView = inflater.inflate(R.layout.friends_fm__initializer, cachedView, false);
                // Added last, at match-parent size, so it spans the whole cached root.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                cachedView.addView(initializerView, params);
            }

            TextView topText = initializerView.findViewById(R.id.friends_fm__initializer__tv_top);
            TextView centerText = initializerView.findViewById(R.id.friends_fm__initializer__tv_center);
            Button button = initializerView.findViewById(R.id.friends_fm__initializer__btn_bottom);

            button.setOnClickListener(buttonClickListener);

            if (loginState == 1) {
                topText.setText(R.string.friends_fm__initializer__tv_logout_state_title);
                centerText.setText(R.string.friends_fm__initializer__tv_logout_state_description);
                button.setText(R.string.friends_fm__initializer__btn_login);
            } else {
                topText.setText(R.string.friends_fm__initializer__tv_enable_friends_title);
                centerText.setText(R.string.friends_fm__initializer__tv_enable_friends_description);
                button.setText(R.string.friends_fm__initializer__btn_enable_friends);
            }
        }
    }

    @Override
    public void hide() {
        super.hide();

        loginState = getLoginState();
        updateView();
    }

    /**
     * An invalid session gives 1. Otherwise the result is 0 when AppInfo loads with friends
     * activation on, and 2 when AppInfo is missing or activation is off.
     */
    public int getLoginState() {
        int state;
        if (!UserSession.getInstance().isUserDataValid()) {
            state = 1;
        } else {
            AppInfo appInfo = AppInfo.load();
            state = (appInfo != null && appInfo.isFriendsActivation())
                    ? 0
                    : 2;
        }
        return state;
    }
}
