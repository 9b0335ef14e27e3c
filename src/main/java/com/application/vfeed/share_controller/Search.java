package com.application.vfeed.share_controller;

import com.application.vfeed.model.User;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Local filter over an already loaded user list, used by the friends tabs and the share sheet.
 */
public class Search {

    /**
     * Returns the users whose first name, last name or "first last" matches the query, ignoring
     * case, in list order. With fromStart a name must begin with the query, otherwise it may
     * contain it anywhere.
     */
    public ArrayList<User> search(boolean fromStart, ArrayList<User> users, String query) {
        ArrayList<User> result = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.getDefault());
        for (User user : users) {
            String first = user.getFirstName() == null ? "" : user.getFirstName().toLowerCase(Locale.getDefault());
            String last = user.getLastName() == null ? "" : user.getLastName().toLowerCase(Locale.getDefault());
            String full = first + " " + last;
            boolean match;
            if (fromStart)
                match = first.startsWith(q) || last.startsWith(q) || full.startsWith(q);
            else
                match = full.contains(q) || (last + " " + first).contains(q);
            if (match)
                result.add(user);
        }
        return result;
    }
}
