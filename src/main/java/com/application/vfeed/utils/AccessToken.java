package com.application.vfeed.utils;

import android.content.Context;

import com.application.vfeed.model.Account;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Method;

/**
 * The signed-in accounts, kept in Realm as Account rows (token and user id), and switching the VK
 * SDK's current token between them.
 */
public class AccessToken {

    /**
     * Stores the account, replacing an earlier row for the same user.
     */
    public static void addNewAccount(String token, String userId) {
        Realm realm = new RealmHelper().initRealm();
        realm.beginTransaction();
        realm.where(Account.class).equalTo("userId", userId).findAll().deleteAllFromRealm();
        Account account = realm.createObject(Account.class);
        account.setAccessToken(token);
        account.setUserId(userId);
        realm.commitTransaction();
    }

    public static void removeAccount(String userId) {
        Realm realm = new RealmHelper().initRealm();
        realm.beginTransaction();
        realm.where(Account.class).equalTo("userId", userId).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * The stored token of the user, or null when the user has no stored account.
     */
    public static String tokenFromUserId(String userId) {
        RealmResults<Account> result = new RealmHelper().initRealm()
                .where(Account.class).equalTo("userId", userId).findAll();
        return result.size() > 0 ? result.get(0).getAccessToken() : null;
    }

    private static String userIdFromToken(String token) {
        RealmResults<Account> result = new RealmHelper().initRealm()
                .where(Account.class).equalTo("accessToken", token).findAll();
        return result.size() > 0 ? result.get(0).getUserId() : null;
    }

    /**
     * Makes token the SDK's current token and saves it, so later requests and wakeUpSession use
     * that account. A stored user id is accepted too and replaced by its token.
     */
    public static void set(Context context, String token) {
        if (token == null) {
            return;
        }
        String byUser = tokenFromUserId(token);
        if (byUser != null) {
            token = byUser;
        }
        String userId = userIdFromToken(token);
        VKAccessToken vkAccessToken = VKAccessToken.tokenFromUrlString("access_token=" + token
                + "&expires_in=0&user_id=" + (userId == null ? "" : userId));
        try {
            // The SDK's own setter is package-private.
            Method replaceToken = VKAccessToken.class.getDeclaredMethod("replaceToken", Context.class, VKAccessToken.class);
            replaceToken.setAccessible(true);
            replaceToken.invoke(null, context.getApplicationContext(), vkAccessToken);
        } catch (Exception e) {
            vkAccessToken.saveTokenToSharedPreferences(context.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        }
        VKSdk.wakeUpSession(context.getApplicationContext());
    }
}
