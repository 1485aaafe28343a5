// Stand-in for Facebook Login (a sign-in service, not rebuilt): the token of a login, with the
// profile fields that the Graph "me" request answers.
package com.facebook;

public class AccessToken {

    private final String token;
    final String name;
    final String email;

    public AccessToken(String token, String name, String email) {
        this.token = token;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }
}
