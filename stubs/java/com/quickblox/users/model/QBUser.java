/*
 * Unlike the SDK's QBUser, which also carries fields such as phone and tags, this stub holds only
 * these eight fields.
 */
package com.quickblox.users.model;

import java.io.Serializable;

/** Stand-in for the QuickBlox SDK: a chat account; answers carry no password. */
public class QBUser implements Serializable {

    private Integer id;
    private String login;
    private String email;
    private String password;
    private String oldPassword;
    private String fullName;
    private String customData;
    private String website;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
