package app.flow2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The people a request names: by email, phone, user id, unique id (in this org or another) or
 * team id. Used to invite people and to look conversations up by their members.
 */
public class ChatSearchRequest {
    private List<String> emails = new ArrayList<>();
    private List<String> phones = new ArrayList<>();
    private List<String> userIds = new ArrayList<>();
    private List<String> uniqueIds = new ArrayList<>();
    /** Unique ids of people in other orgs, by org id. */
    private Map<String, List<String>> crossOrgUniqueIds = new LinkedHashMap<>();
    private List<String> teamIds = new ArrayList<>();
    /** User ids of people federated from other services. */
    private List<String> extraIds = new ArrayList<>();

    /** Setters keep the caller's list, so a caller may fill it after setting it. */
    private static List<String> orEmpty(List<String> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = orEmpty(emails);
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = orEmpty(phones);
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        setPhones(phoneNumbers);
    }

    public List<String> getPhoneNumbers() {
        return phones;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = orEmpty(userIds);
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = orEmpty(uniqueIds);
    }

    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }

    /** People of other orgs by their unique ids, per org id. */
    public void setOrgUsers(Map<String, List<String>> orgUsers) {
        setCrossOrgUniqueIds(orgUsers);
    }

    public void setCrossOrgUniqueIds(Map<String, List<String>> ids) {
        this.crossOrgUniqueIds = ids == null ? new LinkedHashMap<>() : new LinkedHashMap<>(ids);
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = orEmpty(teamIds);
    }

    public void setExtraIds(List<String> extraIds) {
        this.extraIds = orEmpty(extraIds);
    }

    public boolean isEmpty() {
        return emails.isEmpty() && phones.isEmpty() && userIds.isEmpty() && uniqueIds.isEmpty()
                && crossOrgUniqueIds.isEmpty() && teamIds.isEmpty() && extraIds.isEmpty();
    }
}
