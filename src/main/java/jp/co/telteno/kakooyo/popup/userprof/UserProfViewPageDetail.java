/*
 * Detail page of the profile. After setParent looks up the description area and the seven value
 * bars, refresh fills each bar from the parent's userInfo with a localized caption and a value
 * formatted through a resource pattern. The follow and follower bars get a click target only when
 * the profile is the logged-in account, and their clicks travel through onBarClick to
 * UserProfView.onDetailBarClick. onShow simply refreshes.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.AccountInfo;

public class UserProfViewPageDetail extends UserProfViewPageBase {
    private WeakReference<LinearLayout> descBar;
    private WeakReference<TextView> descText;
    private WeakReference<UserProfViewPageDetailBar> followBar;
    private WeakReference<UserProfViewPageDetailBar> followerBar;
    private WeakReference<UserProfViewPageDetailBar> getHeartBar;
    private WeakReference<UserProfViewPageDetailBar> totalStrokeBar;
    private WeakReference<UserProfViewPageDetailBar> dailyBar;
    private WeakReference<UserProfViewPageDetailBar> weeklyBar;
    private WeakReference<UserProfViewPageDetailBar> monthlyBar;

    public UserProfViewPageDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setParent(UserProfView parent) {
        // Calls the base first, then caches references to the description area and the seven bars.
        // refresh dereferences all of them, so it can run only after this.
        super.setParent(parent);

        {
            LinearLayout obj = (LinearLayout) findViewById(R.id.desc_bar);
            descBar = new WeakReference<>(obj);
        }

        {
            TextView obj = (TextView) findViewById(R.id.desc_txt);
            descText = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_follow);
            followBar = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_follower);
            followerBar = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_get_heart);
            getHeartBar = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_total_stroke);
            totalStrokeBar = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_daily);
            dailyBar = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_weekly);
            weeklyBar = new WeakReference<>(obj);
        }

        {
            UserProfViewPageDetailBar obj = (UserProfViewPageDetailBar) findViewById(R.id.bar_monthly);
            monthlyBar = new WeakReference<>(obj);
        }
    }

    /**
     * The sender is the bar itself, and the parent switches on that bar's id.
     */
    public void onBarClick(UserProfViewPageDetailBar sender) {
        // 処理を委譲
        getParentView().onDetailBarClick(sender);
    }

    @Override
    public void onShow() {
        refresh();
    }

    @Override
    public void refresh() {
        Resources res = getResources();
        // Values are read from the parent's copy on each call, so a refresh after onShowChanged
        // shows the re-copied account.
        AccountInfo userInfo = getParentView().userInfo;

        {
            String desc = userInfo.description;
            // A null or empty description removes the whole bar from the layout instead of leaving
            // an empty line.
            if (desc != null && desc.length() > 0) {
                descBar.get().setVisibility(VISIBLE);
                descText.get().setText(desc);
            }
            else {
                descBar.get().setVisibility(GONE);
            }
        }

        {
            String caption = res.getString(R.string.label_follow);
            // The count goes through a resource format pattern, so its wording and number style
            // come from the localized string.
            String count = String.format(
                    res.getString(R.string.label_person_form), userInfo.followNum);

            UserProfViewPageDetailBar obj = followBar.get();
            obj.setValues(caption, count);

            // Only the own profile gets a click target here. For other users, passing null clears
            // the listener and the highlight, so a reused bar does not keep an old handler.
            if (getBase().accountManager.matchesId(userInfo.twitterId)) {
                // 自分の場合
                obj.setDetailClickListener(this);
            }
            else {
                obj.setDetailClickListener(null);
            }
        }

        {
            String caption = res.getString(R.string.label_follower);
            String count = String.format(
                    res.getString(R.string.label_person_form), userInfo.followerNum);

            UserProfViewPageDetailBar obj = followerBar.get();
            obj.setValues(caption, count);

            if (getBase().accountManager.matchesId(userInfo.twitterId)) {
                // 自分の場合
                obj.setDetailClickListener(this);
            }
            else {
                obj.setDetailClickListener(null);
            }
        }

        {
            String caption = res.getString(R.string.label_get_heart);
            String count = String.format(
                    res.getString(R.string.label_piece_form), userInfo.totalGainHeartNum);

            UserProfViewPageDetailBar obj = getHeartBar.get();
            obj.setValues(caption, count);
        }

        {
            String caption = res.getString(R.string.label_total_stroke);
            String count = String.format(
                    res.getString(R.string.label_number_form), userInfo.totalStrokeNum);

            UserProfViewPageDetailBar obj = totalStrokeBar.get();
            obj.setValues(caption, count);
        }

        {
            String caption = res.getString(R.string.label_dairy);
            String rank;
            // A best rank equal to 9999 shows the no-rank label instead of a number; the weekly
            // and monthly bars below use the same rule.
            if (userInfo.bestRankingDaily != 9999) {
                rank = String.format(res.getString(R.string.label_rank_form),
                        userInfo.bestRankingDaily);
            }
            else {
                rank = res.getString(R.string.label_no_rank);
            }

            UserProfViewPageDetailBar obj = dailyBar.get();
            obj.setValues(caption, rank);
        }

        {
            String caption = res.getString(R.string.label_weekly);
            String rank;
            if (userInfo.bestRankingWeekly != 9999) {
                rank = String.format(res.getString(R.string.label_rank_form),
                        userInfo.bestRankingWeekly);
            }
            else {
                rank = res.getString(R.string.label_no_rank);
            }

            UserProfViewPageDetailBar obj = weeklyBar.get();
            obj.setValues(caption, rank);
        }

        {
            String caption = res.getString(R.string.label_monthly);
            String rank;
            if (userInfo.bestRankingMonthly != 9999) {
                rank = String.format(res.getString(R.string.label_rank_form),
                        userInfo.bestRankingMonthly);
            }
            else {
                rank = res.getString(R.string.label_no_rank);
            }

            UserProfViewPageDetailBar obj = monthlyBar.get();
            obj.setValues(caption, rank);
        }
    }
}
