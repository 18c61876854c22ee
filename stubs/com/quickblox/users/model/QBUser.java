// Stand-in for the QuickBlox QBUser, written for this app: a plain user bean (id, login,
// passwords, full name) with getters and setters so it can be serialised to JSON.
package com.quickblox.users.model;

/**
 * Only id, login, passwords and full name are kept here; the QuickBlox QBUser also carries email,
 * phone, tags and custom data.
 */
public class QBUser {

    private Integer id;
    private String login;
    private String password;
    private String oldPassword;
    private String fullName;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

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

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login=" + login + ", fullName=" + fullName + "}";
    }
}
