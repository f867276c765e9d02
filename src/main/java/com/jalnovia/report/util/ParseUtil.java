/*
 * Turns JSON text from the server into Gson-bound response beans, and filters a question list by
 * id. Each parse method builds its own Gson, returns null when the input is null or empty, and
 * otherwise returns whatever Gson yields for the class. Gson throws if the text is not valid JSON
 * for that class. getRelatedQuestionList shares no state with the parsers: it edits and returns
 * the same list it is given.
 */
package com.jalnovia.report.util;

import android.text.TextUtils;

import com.jalnovia.report.bean.AccountInfoResponse;
import com.jalnovia.report.bean.CommonQuestionBody;
import com.jalnovia.report.bean.CommonQuestionDetailResponse;
import com.jalnovia.report.bean.CommonQuestionListResponse;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

public class ParseUtil {

    /**
     * 解析请求常见问题列表回来的json
     */
    public static List<CommonQuestionBody> parseResultGetLists(String data) {
        List<CommonQuestionBody> result = null;
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            CommonQuestionListResponse questions = gson.fromJson(data, CommonQuestionListResponse.class);
            if (questions != null) {
                // The result stays null for empty input, and also when the parsed response has no
                // result list.
                result = questions.getResult();
            }
        }
        return result;
    }

    /**
     * 解析常见问题详情回来的json
     */
    public static CommonQuestionDetailResponse parseResultGetDetail(String data) {
        CommonQuestionDetailResponse response = null;
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            response = gson.fromJson(data, CommonQuestionDetailResponse.class);
            if (response != null) {
                // This branch returns the same value as the final return, so the caller gets
                // either the parsed response or null.
                return response;
            }
        }
        return response;
    }

    /**
     * Removes, in place, every entry whose id equals entityId. For example, ids [a, b, a] with
     * entityId a leave [b]. An empty or null entityId returns the list untouched, so the list may
     * then be null. Otherwise the list must be non-null and support removal.
     */
    public static List<CommonQuestionBody> getRelatedQuestionList(List<CommonQuestionBody> list, String entityId) {
        if (!TextUtils.isEmpty(entityId)) {
            Iterator<CommonQuestionBody> iterator = list.iterator();
            while (iterator.hasNext()) {
                CommonQuestionBody bean = iterator.next();
                if (entityId.equals(bean.getId())) {
                    // Removing through the iterator lets the loop keep walking the list without a
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
        return list;
    }

    public static AccountInfoResponse getAccountInfo(String data) {
        AccountInfoResponse result = null;
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            result = gson.fromJson(data, AccountInfoResponse.class);
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    /**
     * Parses the same response type as parseResultGetLists, so a caller that needs both the list
     * and the page count parses the JSON twice.
     */
    public static String parseResultPageCount(String data) {
        String pageCount = null;
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            CommonQuestionListResponse questions = gson.fromJson(data, CommonQuestionListResponse.class);
            if (questions != null) {
                pageCount = questions.getPageCount();
            }
        }
        return pageCount;
    }
}
