/*
 * Keeps one account's username, password, remember flag, login state and gesture-password settings
 * in public fields.
 */
package com.weldenex.model;

/**
 * 用户帐号信息
 */
public class UserAccountInfo {
    public String username;
    public String password;
    public boolean remember;
    public boolean hasGesturePassword;
    public String gesturePassword;
    public boolean loginState;

    /**
     * Leaves loginState and hasGesturePassword false and gesturePassword null.
     */
    public UserAccountInfo(String username, String password, boolean remember) {
        this.username = username;
        this.password = password;
        this.remember = remember;
    }

    /**
     * Parameter order differs from field order: loginState comes before gesturePassword, and
     * hasGesturePassword comes last.
     */
    public UserAccountInfo(String username, String password, boolean remember, boolean loginState, String gesturePassword,
                           boolean hasGesturePassword) {
        this.username = username;
        this.password = password;
        this.remember = remember;
        this.loginState = loginState;
        this.gesturePassword = gesturePassword;
        this.hasGesturePassword = hasGesturePassword;
    }
}
