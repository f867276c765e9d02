/*
 * Runs the questions tab of HomeActivity against LoginTest's backend, using await to wait for
 * replies that arrive off the main thread. rows counts the adapter's entries less its footers, or
 * gives -1 when no adapter is set, so a wait can tell "no list yet" from an empty list. The tests
 * cover a screen destroyed before its reply, loading and searching while offline, paging by
 * scrolling to the end, filtering by search, and opening an article by its id.
 */
package com.jalnovia.report.fragment;

import static com.jalnovia.android.push.PushTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.CaseChatTest;
import com.jalnovia.report.activity.CommonQuestionDetailActivity;
import com.jalnovia.report.activity.HomeActivity;
import com.jalnovia.report.activity.LoginTest;
import com.jalnovia.report.bean.CommonQuestionBody;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The common questions tab: the list, search, and an article with its related ones.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonQuestionTest {

    /**
     * Shares LoginTest's backend as a class rule, so it is set up once before these tests and torn
     * down after them.
     */
    @ClassRule
    public static final ExternalResource BACKEND = LoginTest.BACKEND;

    private static ListView list(HomeActivity home) {
        return home.findViewById(R.id.lv_common_question);
    }

    private static int rows(ListView list) {
        // For example, an adapter of 11 entries with one footer gives 10 rows; -1 means no adapter
        // has been set yet.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void theQuestionsTabLeftEarlyOrWithoutANetwork() throws Exception {
        // left before the list came: its reply finds no screen
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).setup();
        left.get().findViewById(R.id.ll_common_questions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed before its reply; await waits for that reply's task to reach the
        // main looper, and idle runs it against the dead screen, which must not throw.
        left.pause().stop().destroy();
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle(), 10);
        shadowOf(Looper.getMainLooper()).idle();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginTest.offline(() -> {
            home.findViewById(R.id.ll_common_questions).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Offline, the first load ends in the network error toast instead of rows.
            await(() -> "网络异常,请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10);
            // an empty search, with no list yet
            home.findViewById(R.id.tv_cancel).performClick();
        });
        // a search, with no list yet
        ((EditText) home.findViewById(R.id.et_input_search)).setText("报警");
        // Back online, a search made before any list has loaded still fills the list with the 7
        // matching rows.
        home.findViewById(R.id.tv_cancel).performClick();
        await(() -> rows(list(home)) == 7, 10);

        // the second page, first without a network, then with it
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        again.findViewById(R.id.ll_common_questions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first page holds 10 rows; scrolling to the end asks for the next page.
        await(() -> rows(list(again)) == 10, 10);
        LoginTest.offline(() -> {
            CaseChatTest.scrollToEnd(list(again));
            // Robolectric counts toasts per test, so the second toast here is the failed page
            // request; the first one came from the offline load.
            await(() -> ShadowToast.shownToastCount() == 2, 10);
        });
        CaseChatTest.scrollToEnd(list(again));
        // Online, the same scroll adds the second page: 12 rows, so that page holds 2.
        await(() -> rows(list(again)) == 12, 10);
    }

    @Test
    public void theQuestionsListSearchAndOpenAnArticle() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ll_common_questions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> rows(list(home)) == 10, 10);

        ((EditText) home.findViewById(R.id.et_input_search)).setText("报警");
        home.findViewById(R.id.tv_cancel).performClick();
        // The keyword narrows the 10 rows to 7.
        await(() -> rows(list(home)) == 7, 10);
        ((EditText) home.findViewById(R.id.et_input_search)).setText("");
        home.findViewById(R.id.tv_cancel).performClick();
        // This count is checked at once, not awaited, so clearing the search has to restore the
        // list without waiting for a reply.
        assertEquals(10, rows(list(home)));

        ListView questions = list(home);
        // getView builds a row so that performItemClick has a view to pass; position 0 and id 0
        // pick the first question.
        View first = questions.getAdapter().getView(0, null, questions);
        questions.performItemClick(first, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        CommonQuestionBody chosen = (CommonQuestionBody) questions.getAdapter().getItem(0);
        // The question's id travels as the "id" extra, and the article loads its body
        // asynchronously, which is why the content length is awaited.
        assertEquals(chosen.getId(), open.getStringExtra("id"));
        CommonQuestionDetailActivity article = Robolectric.buildActivity(CommonQuestionDetailActivity.class, open).setup().get();
        await(() -> ((TextView) article.findViewById(R.id.common_question_detail_content)).getText().length() > 0, 10);
        assertEquals(chosen.getTitle(), ((TextView) article.findViewById(R.id.common_question_detail_title)).getText().toString());
        assertTrue(((TextView) article.findViewById(R.id.common_question_detail_content)).getText().toString().startsWith("遇到正在发生"));
    }
}
